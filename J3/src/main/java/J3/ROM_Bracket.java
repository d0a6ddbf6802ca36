package J3;

/**
 * Pool of Bracket objects for the Distributor; acquire and recyc are synchronized, while the
 * recycling flag is plain.
 */
class ROM_Bracket {

  /**
   * Set only in the constructor.
   */
  boolean recycling = true;
  NTSVector available;
  int reused;
  int requests;
  Intercom intercom;

  ROM_Bracket(Intercom _intercom) {
    available = new NTSVector(10, 10);
    requests = 0;
    reused = 0;
    intercom = _intercom;
    // Only the exact value "false" turns recycling off; absent or other values leave it on.
    String config = intercom.config("runtime:rom_enabled");
    if(config == null) recycling = true;
    else if(config.equals("false")) recycling = false;
    else recycling = true;
  }

  // With recycling off returned brackets are dropped and acquire always builds new ones.
  protected synchronized void recyc(Bracket bracket) {
    if(!recycling) return;
    // Returned brackets are kept with no limit on the pool's size.
    available.addElement(bracket);
  }

  protected synchronized Bracket acquire() {
    Bracket bracket = null;
    requests++;
    if(available.size() > 0) {
      // The oldest returned bracket is reused first. Removing index 0 shifts the rest down.
      bracket = (Bracket) available.elementAt(0);
      available.removeElementAt(0);
      // reused against requests gives the reuse rate; for example, 8 of 10 requests were served
      // from the pool.
      reused++;
    } else {
      bracket = new Bracket(this);
    }
    // Every acquired bracket is reset, whether new or reused.
    bracket.init();
    return bracket;
  }

}
