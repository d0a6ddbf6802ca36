package agent.messaging;

import java.util.Vector;

/**
 * The message handler: every message, outgoing or received, passes deliver(). It keeps the
 * default conversations and routes each message to the conversation task bound to the message
 * it replies to, else to a new task of the first default conversation that accepts it, else
 * straight on to the Distributor. With bypass on, received messages go to the bypass FIFO
 * instead, but for replies to messages this Intercom sent. It starts paused; while paused,
 * messages wait.
 */
class DefaultConversationList extends Thread implements MHInterface {

    private Intercom intercom;
    private Vector conversations = new Vector(5, 5);
    /**
     * Starts paused, so deliver() blocks until the first unpause().
     */
    private boolean paused = true;
    /** holds the only permit while not paused */
    private Semaphore gate = new Semaphore(0, 1);

    /** texts collected from transports without fast track, taken in by run() */
    FIFO collected = new FIFO();

    synchronized void pause() {
	if (paused)
	    return;
	paused = true;
	// Takes the permit, so pause() waits for a delivery in progress to finish and return it.
	gate.P();
    }

    synchronized void unpause() {
	if (!paused)
	    return;
	paused = false;
	gate.V();
    }

    void add(Conversation c) {
	conversations.addElement(c);
    }

    boolean remove(Conversation c) {
	return conversations.removeElement(c);
    }

    void clear() {
	conversations.removeAllElements();
    }

    /**
     * Takes in a received message: it gets a fresh local id, and the sender's own id is kept
     * so that replies can be given back under it.
     */
    public void message_intake(Message in, String target, String key) {
	Router table = intercom.getThreadTable();
	Message message = (Message) in.clone();
	String id = table.nextMessageId();
	// Maps the new local id to the sender's own reply-with, for replies given back under it.
	table.setSender(id, (String) message.get("reply-with"));
	table.setDirection(id, "RECV");
	message.put("reply-with", id);
	deliver(message, true);
    }

    public void message_intake(String in, String target, String key) {
	try {
	    message_intake(new Message(in), target, key);
	} catch (MessageX e) {
	    intercom.logException("dcl", e);
	}
    }

    void deliver(Message message, boolean incoming) {
	// Holding the only permit routes one message at a time, and none while paused.
	gate.P();
	route(message, incoming);
	gate.V();
    }

    private void route(Message message, boolean incoming) {
	String id = (String) message.get("reply-with");
	String rid = (String) message.get("in-reply-to");
	// A reply joins the conversation and thread of the message it answers.
	String thread = intercom.getThreadId(rid);
	// A message with no known in-reply-to starts a conversation and thread named after its own id.
	intercom.setConversationId(id, thread == null ? id : intercom.getConversationId(rid));
	intercom.setThreadId(id, thread == null ? id : thread);
	// With bypass on, received messages skip the conversations, except replies to this
	// Intercom's own messages, whose senders wait for them at the Distributor.
	if (incoming && intercom.get_bypass() != null
	    && (rid == null || !"SEND".equals(intercom.getThreadTable().getDirection(rid)))) {
	    intercom.get_bypass().enqueue(message);
	    return;
	}
	// A task bound to the answered message takes precedence; otherwise the first default
	// conversation, in order of adding, that has a transition from its start state wins.
	Task task = (rid == null) ? null : intercom.getThread(rid);
	for (int i = 0; task == null && i < conversations.size(); i++) {
	    Conversation c = (Conversation) conversations.elementAt(i);
	    if (c.lookupTransition(message) != null)
		task = c.startWatcher();
	}
	if (task != null) {
	    intercom.putThread(id, task);
	    // A message the task refuses falls through to the Distributor.
	    if (task.accept(message))
		return;
	}
	intercom.getDistributor().queueMessage(message);
    }

    public void run() {
	String text;
	while ((text = (String) collected.dequeue()) != null)
	    message_intake(text, "", "");
    }

    DefaultConversationList(Intercom intercom) {
	this.intercom = intercom;
	// Daemon, so this thread does not keep the JVM alive.
	setDaemon(true);
	start();
    }
}
