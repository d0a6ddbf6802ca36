/*
 * Splits fixed revision and date keyword strings into release fields when the class loads, then
 * offers each field through a static getter and prints them from main.
 */
package agent.messaging;

import java.util.StringTokenizer;

public class Version {

  static String release;
  static String time;
  static String date;
  static String build;
  static String update;
  static String revision;
  static String version;
  static StringTokenizer tokenizer;
  static String revisionString;
  static String dateString;

  static String idString =
    "$Id: Version.java,v 3.1.0.392 2000/11/10 00:40:04 devuser Exp $";

  static {
    dateString = "$Date: 2000/11/10 00:40:04 $";
    revisionString = "$Revision: 3.1.0.392 $";

    tokenizer = new StringTokenizer(revisionString,". ",false);
    tokenizer.nextToken();			// Scan over $Revision

    version = tokenizer.nextToken();
    revision = tokenizer.nextToken();
    update = tokenizer.nextToken();
    build = tokenizer.nextToken();

    tokenizer = new StringTokenizer(dateString, " ",false);
    tokenizer.nextToken(" ");			// Scan over $Date
    date = tokenizer.nextToken(" ");
    time = tokenizer.nextToken(" ");

    // The release string leaves out the build, so the parts above give 3.1.0.
    release = version + "." + revision + "." + update;
  }

  public static String Time() {
    return time;
  }

  public static String Date() {
    return date;
  }

  public static String Release() {
    return release;
  }

  public static String Build() {
    return build;
  }

  public static String Update() {
    return update;
  }

  public static String Revision() {
    return revision;
  }

  public static String Version() {
    return version;
  }

  /**
   * With no arguments it prints release, build and date; with the single argument tag it prints
   * the parts joined by underscores, such as 3_1_0_392; otherwise it prints nothing.
   */
  public static void main (String [] args) {
    int len = 0;

    len = args.length;

    if (len == 0) {
      System.out.println("Release " + release + ", Build " + build + " Date: " + date);
      return;
    }

    if (len != 1) return;

    if (args[0].equals("tag"))
    System.out.println(version + "_" + revision + "_" + update + "_" + build);
  }
}
