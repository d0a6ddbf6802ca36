package J3;

import agent.messaging.FIFO;
import agent.messaging.Message;

/**
Runs one instance of a Conversation.  Each message handed to the thread
selects a transition from the current state; the transition's actions run,
the message is passed on to the Distributor when the transition forwards,
and the thread moves to the target state.  Messages that no transition
accepts are passed on unchanged.  The thread ends once its input is closed,
by an EndOfInputAction on entering an accepting state or by end_of_input().
@see Conversation
@see MessageHandler
*/

class ConversationThread extends Thread
{
 private Intercom intercom;
 private Conversation conversation;
 private String state;
 private String name;
 private FIFO input = new FIFO();

 ConversationThread(Intercom _intercom, Conversation _conversation)
 {
  intercom = _intercom;
  conversation = _conversation;
  state = conversation.get_start_state();
  // The string returned by checkin, built from the conversation name plus ":", becomes this
  // thread's name and its toString(), which keys its running record.
  name = intercom.all_conversation_threads.checkin(conversation.get_name() + ":", this);
  intercom.add_conversation_thread(this);
 }

 public void run()
 {
  Message msg;
  // The loop ends when dequeue returns null, and only then is the thread's record removed below.
  while ((msg = (Message) input.dequeue()) != null)
  {
   try
   {
    String transition = conversation.select_transition(state, msg);
    if (transition == null)
    {
     intercom.get_Distributor().queue_message(msg);
     continue;
    }
    NTSVector actions = conversation.get_actions(transition);
    // Actions run before forwarding and before the state changes, so an EndOfInputAction here
    // still lets this message be forwarded and lets messages already queued be processed.
    for (int i = 0; actions != null && i < actions.size(); i++)
     ((ConversationAction) actions.elementAt(i)).action(this, msg);
    if (conversation.forward(transition))
     intercom.get_Distributor().queue_message(msg);
    String target = conversation.get_target_state(transition);
    intercom.debug("cnv", name + ": " + state + " --" + transition + "--> " + target);
    state = target;
   }
    catch (NoSuchStateX e)
    {
     intercom.debug("cnv", e);
    }
    catch (NoSuchTransitionX e)
    {
     intercom.debug("cnv", e);
    }
  }
  intercom.delete_conversation_thread(this);
 }

 /**
Hand a message to the conversation.
@return false once the input is closed.
  */
 protected boolean deliver(Message msg)
 {
  return input.enqueue(msg);
 }

 /**
Signal the end of input: messages already handed over are still processed.
  */
 protected void end_of_input()
 {
  input.close_source();
 }

 public String toString()
 {
  return name;
 }
}
