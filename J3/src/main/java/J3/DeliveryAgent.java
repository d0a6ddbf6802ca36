/*
 * Sends one message on its own thread, started by the constructor, then reports that message's
 * reply-with id to the post log as delivered.
 */
package J3;

import agent.messaging.Message;

class DeliveryAgent extends Thread
{
  Intercom intercom;
  Message msg;

  DeliveryAgent(Intercom _intercom, Message _msg)
  {
    intercom = _intercom;
    msg = _msg;
    start();
  }

  public void run()
  {
    intercom.get_Switchboard().send_message(msg);
    String sid = (String) msg.get("reply-with");
    intercom.get_PostLog().signal_delivery(sid);
  }
}
