package J3;

/**
 * A (Jif, field position) slot recorded in a Binder during matching.
 */
class Reference {

  protected Jif jif;
  /**
   * The position of the field within jif.
   */
  protected int posn;

  Reference(Jif _jif, int _posn) {
    jif = _jif;
    posn = _posn;
  }

}
