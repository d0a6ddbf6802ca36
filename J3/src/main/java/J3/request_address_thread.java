package J3;

import agent.messaging.FQAN;

// Resolves an address in the background; the thread starts on construction.
class request_address_thread extends Thread {
  private FQAN name;
  private Intercom intercom     = null;
  private Listing listing     = null;

  public request_address_thread(Intercom _intercom, FQAN _name, Listing _listing) {
    intercom        = _intercom;
    name        = _name;
    listing  = _listing;
    start();
  }

  public void run() {
    intercom.get_WhitePages().request_address(name, listing);
  }
}
