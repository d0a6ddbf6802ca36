/*
 * Parses version fields out of revision-control keyword strings once, in a static initialiser. It
 * exposes them through static getters and through a main that prints a release line, or an
 * underscore-joined tag when given the single argument "tag".
 */
package J3;

import java.util.StringTokenizer;

public class Version {
    static String
        rcsid = "$Id: Version.java,v 3.1.0.392 2000/11/10 00:40:04 builder Exp $",
        rcsdate = "$Date: 2000/11/10 00:40:04 $",
        rcsrev = "$Revision: 3.1.0.392 $";

    static StringTokenizer
        st;

    static String
        Version,
        Revision,
        Update,
        Build,
        Date,
        Time,
        Release;

    static {
        st = new StringTokenizer(rcsrev, ". ", false);
        st.nextToken();
        Version = st.nextToken();
        Revision = st.nextToken();
        Update = st.nextToken();
        Build = st.nextToken();

        // Only spaces split the date keyword: its label is skipped, then the date and the time are
        // taken.
        st = new StringTokenizer(rcsdate, " ", false);
        st.nextToken(" ");
        Date = st.nextToken(" ");
        Time = st.nextToken(" ");
        // Release joins only the first three fields, so the revision shown gives "3.1.0", while
        // Build stays separate.
        Release =
            new StringBuffer()
            .append(Version)
            .append(".")
            .append(Revision)
            .append(".")
            .append(Update)
            .toString();
    }

    public static void main(String[] argv) {
        int argc = argv.length;
        // Any arguments other than a lone "tag" print nothing.
        if (argc == 0) {
            System.out.println(new StringBuffer()
            .append("Release ")
            .append(Release)
            .append(", Build ")
            .append(Build)
            .append(" Date: ")
            .append(Date)
            .toString());
        } else if ((argc == 1) && argv[0].equals("tag")) {
            System.out.println(new StringBuffer()
            .append(Version)
            .append("_")
            .append(Revision)
            .append("_")
            .append(Update)
            .append("_")
            .append(Build)
            .toString());
        }
    }

    public static String Version() {
        return Version;
    }

    public static String Revision() {
        return Revision;
    }

    public static String Update() {
        return Update;
    }

    public static String Build() {
        return Build;
    }

    public static String Release() {
        return Release;
    }

    public static String Date() {
        return Date;
    }

    public static String Time() {
        return Time;
    }
}
