package J3;

import agent.messaging.FIFO;
import agent.messaging.MHInterface;
import agent.messaging.Message;
import agent.messaging.MessageX;
import agent.messaging.Semaphore;

import java.util.Vector;

/**
The message handler: every message, outgoing or received, passes
handle_incoming_message().  It keeps the default conversations and routes
each message to the ConversationThread bound to the message it replies to,
else to a new thread of the first default conversation that accepts it,
else straight on to the Distributor.  With bypass on, received messages go
to the bypass FIFO instead, but for replies to messages this Intercom sent.
It starts paused; while paused, messages wait.
@see Conversation
@see ConversationThread
*/

class MessageHandler extends Thread implements MHInterface
{
 private Intercom intercom;
 private Vector conversations = new Vector(5, 5);
 private boolean paused = true;
 // Holds the only permit while not paused.
 private Semaphore gate = new Semaphore(0, 1);

 // Texts collected from transports without fast track, taken in by run().
 FIFO collected = new FIFO();

 MessageHandler(Intercom _intercom)
 {
  intercom = _intercom;
  // As a daemon thread it does not keep the JVM running.
  setDaemon(true);
  start();
 }

 protected void add_default_conversation(Conversation c)
 {
  conversations.addElement(c);
 }

 protected boolean remove_default_conversation(Conversation c)
 {
  return conversations.removeElement(c);
 }

 protected void clear_default_conversations()
 {
  conversations.removeAllElements();
 }

 protected synchronized void pause()
 {
  if (paused)
   return;
  paused = true;
  // Taking the permit waits for any message being routed to finish. While paused, new messages
  // wait.
  gate.P();
 }

 protected synchronized void unpause()
 {
  if (!paused)
   return;
  paused = false;
  gate.V();
 }

 /**
Take in a received message: it gets a fresh sid, and the sender's own
reply-with is kept as its external id, so replies can be given back under it.
  */
 public void message_intake(Message _msg, String protocol, String label)
 {
  PostLog postLog = intercom.get_PostLog();
  // The clone keeps the caller's message unchanged when reply-with is replaced below.
  Message msg = (Message) _msg.clone();
  String sid = postLog.request_key();
  // The sender's reply-with may be absent, which stores null as the external id.
  postLog.set_emid(sid, (String) msg.get("reply-with"));
  postLog.set_direction(sid, "RECV");
  msg.put("reply-with", sid);
  handle_incoming_message(msg, true);
 }

 public void message_intake(String text, String protocol, String label)
 {
  try
  {
   message_intake(new Message(text), protocol, label);
  }
   catch (MessageX e)
   {
    intercom.debug("mh", e);
   }
 }

 protected void handle_incoming_message(Message msg, boolean incoming)
 {
  // Messages are routed one at a time, and pause() cannot take the permit until route returns.
  gate.P();
  route(msg, incoming);
  gate.V();
 }

 private void route(Message msg, boolean incoming)
 {
  String sid = (String) msg.get("reply-with");
  String rid = (String) msg.get("in-reply-to");
  // A reply joins the conversation and thread of the message it answers.
  String tid = intercom.get_tid(rid);
  // With an unknown or absent in-reply-to, the message starts its own conversation: cid and tid
  // both equal its sid.
  intercom.set_cid(sid, tid == null ? sid : intercom.get_cid(rid));
  intercom.set_tid(sid, tid == null ? sid : tid);
  // With bypass on, received messages skip the conversations, except replies to this
  // Intercom's own messages, whose senders wait for them at the Distributor.
  if (incoming && intercom.get_bypass() != null
      && (rid == null || !"SEND".equals(intercom.get_PostLog().get_direction(rid))))
  {
   intercom.get_bypass().enqueue(msg);
   return;
  }
  ConversationThread thread = (rid == null) ? null : intercom.get_conversation_thread_for_key(rid);
  // Conversations are tried in the order they were added, and the first one with an initial
  // transition for the message wins.
  for (int i = 0; thread == null && i < conversations.size(); i++)
  {
   Conversation c = (Conversation) conversations.elementAt(i);
   if (c.select_initial_transition(msg) != null)
    thread = c.spawn();
  }
  if (thread != null)
  {
   intercom.set_conversation_thread_for_key(sid, thread);
   // A thread that refuses the message sends it on to the Distributor instead.
   if (thread.deliver(msg))
    return;
  }
  intercom.get_Distributor().queue_message(msg);
 }

 public void run()
 {
  String text;
  // The thread ends when dequeue returns null.
  while ((text = (String) collected.dequeue()) != null)
   message_intake(text, "", "");
 }
}
