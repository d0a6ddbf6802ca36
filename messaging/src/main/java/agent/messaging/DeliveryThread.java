/*
 * Runs one directory query for an FQAN against the intercom's agent table on a separate thread,
 * filling the given resolver entry.
 */
package agent.messaging;

class DeliveryThread extends Thread {

  private ResolverEntry entry = null;

  private Intercom intercom = null;

  private FQAN fqan;
  //
  // Do the deliverance.
  //
  public void run() {
    intercom.getAgentTable().queryDirectory(fqan, entry);
  }

  public DeliveryThread(Intercom i, FQAN fq, ResolverEntry l) {
    this.intercom = i;
    this.fqan = fq;
    this.entry = l;
    start();
  }

}
