/*
 * Delivers a message on its own thread, started by the constructor: the message goes to the
 * dispatcher, then the router is signalled with its reply-with id.
 */
package agent.messaging;

class DeliveryThread2
  extends Thread {

   Message message;
   Intercom intercom;

   public void run() {
    intercom.getDispatcher().put(message);
    String expecting = (String) message.get("reply-with");
    Router waiting = intercom.getThreadTable();
    waiting.signal_delivery(expecting);
   }

   DeliveryThread2(Intercom intercom, Message message) {
    this.intercom = intercom;
    this.message = message;
    this.start();
   }
}
