package J3;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A thread-safe table of names bound to objects. checkin generates a new unused name from a
 * prefix and binds the object to it in one step.
 */
class Namespace {

  // The current candidate index for unused names.
  private int counter;

  private String name;

  private final int max_attempts = 10000;

  Hashtable bindings = new Hashtable(10, 0.5f);

  Namespace(String _name) {
    name = _name;
    counter = 0;
  }

  /**
   * The lock covers only obtaining the enumeration, not walking it.
   */
  public synchronized Enumeration keys() {
    return bindings.keys();
  }

  // Null if nothing is bound to the name.
  synchronized Object get(String name) {
    return bindings.get(name);
  }

  // Reusing a name replaces its target; the previous target is returned.
  synchronized Object put(String name, Object value) {
    return bindings.put(name, value);
  }

  // Binds the object under prefix + the first unused number and returns that name.
  public synchronized String checkin(String prefix, Object obj) {
    String new_name = new_unused_name(prefix);
    bindings.put(new_name, obj);
    return new_name;
  }

  private String new_unused_name(String prefix) {
    String new_name;
    boolean clear = false;
    // Each search restarts from 0, so the lowest free number is used: "p2" when "p0" and "p1" are
    // taken.
    counter = 0;
    new_name = prefix + counter++;
    while(bindings.containsKey(new_name)) {
      // Past 10000 tries the count restarts from 0 once. After that, every further try prints the
      // overflow line and the search keeps going.
      if(counter > max_attempts) {
        if(!clear) { // retry
          clear = true;
          counter = 0;
        } else {
          System.out.println("Namespace Overflow!");
        }
      }
      new_name = prefix + counter++;
    }
    return new_name;
  }

}
