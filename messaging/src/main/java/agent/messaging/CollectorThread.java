/*
 * Pulls strings from a transport on its own thread, queuing each in a shared FIFO until fetch
 * returns null.
 */
package agent.messaging;

//
// This represents a thread that collects messages.
//
class CollectorThread extends Thread {

  Router router;

  FIFO fifo;

  Intercom intercom;

  TransportProtocol transport = null;

  public void run() {
    String message;
    while ((message = transport.fetch()) != null) {
      fifo.enqueue(message);
    }
    intercom.logger.log("Collection thread X has shut down.");
  }
  
  CollectorThread(Intercom i, TransportProtocol t, FIFO f) {
    this.transport = t;
    this.intercom = i;
    this.fifo = f;
    this.router = this.intercom.getThreadTable();
    // The thread starts only after every field is set, because run reads them.
    start();
  }

}
