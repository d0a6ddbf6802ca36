/*
 * A Binder whose owner is itself heads a group; links holds satellite Binders owned by it and ref
 * holds shared references.
 */
package J3;

import java.util.Vector;

class Binder {

  protected Vector links = new Vector(10, 5);
  protected Vector ref = new Vector(10, 5);
  protected Jif tuple;
  protected Binder owner;
  protected String name;
  Binder(Jif _tuple) { tuple = _tuple; owner = this; }

  /**
   * Only group heads clone; satellites are rebuilt without their own links, while refs and tuples
   * are shared.
   */
  protected Object clone() {
    if(owner != this) return null;
    Binder newb = new Binder(tuple);
    newb.name = name;
    newb.owner = newb;
    for(int i = -1; ++i < links.size() ;) {
      Binder satellite = 
        (Binder) links.elementAt(i);
      Binder newc = 
        new Binder(satellite.tuple);
      newc.owner = newb;
      newc.name = satellite.name;
      newb.links.addElement(newc);
    }
    for(int i = -1; ++i < ref.size() ;)
      newb.ref.addElement(ref.elementAt(i));
    return newb;
  }

}
