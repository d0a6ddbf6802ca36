/*
 * Thread started by its constructor that moves each string from the protocol's fetch into the
 * destination queue until fetch returns null, then logs its shutdown.
 */
package J3;

import agent.messaging.FIFO;

class CollectionThread extends Thread {

  TransportProtocol protocol = null;
  Intercom intercom = null;
  FIFO destQueue = null;
  PostLog postLog = null;

  CollectionThread(Intercom _intercom, TransportProtocol _protocol, 
                   FIFO _destQueue) {
    protocol = _protocol;
    intercom = _intercom;
    destQueue = _destQueue;
    postLog = intercom.get_PostLog();
    start();
  }

  public void run() {
    String msg = null;
    while((msg = protocol.fetch()) != null) destQueue.enqueue(msg);
    intercom.console.log("Collection thread X has shut down.");
  }

}
