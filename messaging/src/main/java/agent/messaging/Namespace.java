package agent.messaging;

import java.util.Enumeration;
import java.util.Hashtable;

/** Namespace *//**
 * <PRE>
 * The Namespace class is a collection of symbolic names
 * bound to Java objects.  Each name is unique within 
 * a Namespace.  The bindings are thread-safe -- their
 * contents may be manipulated by multiple simultaneous
 * threads.  The Namespace also has a "checkin" feature
 * which simultaneously generates a new name and binds 
 * it to an object for the calling thread.
 * </PRE>
 */  
class Namespace {
  /** counter *//**
   * The current candidate index for unused names.
   */  
  private int counter;

  /** name *//**
   * This is the name of the namespace.
   */  
  private String name;

  private final int maxAttempts = 10000;

  Hashtable bindings = new Hashtable (10, 0.5f); 

  /** keys *//**
   * Return an enumeration of all of the keys currently in the
   * Namespace.
   */  
  public synchronized Enumeration keys() {
    return bindings.keys();
  } 
   
  /** lookup *//**
   * Return the object bound to a particular name. If no object is bound to
   * the name, then NULL is returned. 
   */  
  synchronized Object lookup(Object name) {
    return bindings.get(name);
  } 
    
  /** bind *//**
   * Bind a symbolic name to a particular object. If the name is
   * already bound inside the Namespace, then an exception is raised.
   */  
  synchronized Object bind(Object oname, Object value) {
    if (bindings.containsKey(oname)) {
            throw new JifArgumentException (
                  "The name "+oname+" already exists in Namespace `"+name+"'");
    } else {
      return bindings.put(oname, value);
    }
  } 

  /** checkin *//**
   * Check in an object into a Namespace. A new symbol is generated
   * from the prefix, a number and the suffix, and assigned to the object.
   */  
  public synchronized String checkin(String oprefix, String osuffix, Object oobj) {
    String newname = new_unused_name(oprefix, osuffix);
    bindings.put(newname, oobj);
    return newname;
  } 

  /** checkin *//**
   * Generate a unique name with a oprefix and check 
   * an object into a Namespace with it.
   */  
  public synchronized String checkin(String oprefix, Object oobj) {
    String newname = new_unused_name(oprefix);
    bindings.put(newname, oobj);
    return newname;
  } 
 
  /** checkin *//**
   * Generate a unique name and check 
   * an object into a Namespace with it.
   */  
  public synchronized String checkin(Object oobj) {
    String newname = new_unused_name();
    bindings.put(newname, oobj);
    return newname;
  } 

  /** new_unused_name *//**
   * Wander through the Namespace until a name is found 
   * which is not already used. Return this name.
   */  
  public synchronized String new_unused_name(String prefix, String suffix) {
    String newname;
    boolean clear = false;
    counter = 0;
    if (suffix == null) { 
      suffix = new String("");
    }
    newname = prefix+counter+++suffix;
    while (bindings.containsKey(newname)) {
          if (counter > maxAttempts) {
              if (!clear) { //retry
                      clear = true;
                      counter = 0;
              } else {
                      System.out.println ("Namespace Overflow!");
              };
          };
          newname = prefix+counter+++suffix;
    };
    return (newname);
  } 

  /** new_unused_name *//**
   * Wander through the Namespace until a name is found 
   * which is not already used. Return this name.
   */  
  public synchronized String new_unused_name(String prefix) {
    return new_unused_name(prefix, null);
  } 
 
  /** new_unused_name *//**
   * Wander through the Namespace until a name is found 
   * which is not already used. Return this name.
   */  
  public synchronized String new_unused_name() {
    return new_unused_name(name);
  } 
   
  /** toString *//**
   * Return the string representation of the Namespace.
   */  
  public synchronized String toString() {
    return "Namespace `"+name+"'";
  } 
  
  /** Namespace *//**
   * Constructor.
   */  
  public Namespace(String oname) {
    name = oname;
    counter = 0;
  } 
  
}
