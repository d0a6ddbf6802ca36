package agent.messaging;

/**
 * Runs one instance of a Conversation. Each message handed to the task selects a transition
 * from the current state; the transition's actions run, the message is passed on to the
 * Distributor when the transition forwards, and the task moves to the target state. Messages
 * that no transition accepts are passed on unchanged. The task ends once its input is closed,
 * by an ActionCallback on entering an accepting state or by requestStop().
 */
class Task extends Thread {

    private Intercom intercom;
    private Conversation conversation;
    private String state;
    private String label;
    private FIFO input = new FIFO();

    public void run() {
	Message message;
	String transition;
	// A null from the input ends the loop. Closing the source still lets the queued messages
	// through first.
	while ((message = (Message) input.dequeue()) != null) {
	    try {
		transition = conversation.findTransition(state, message);
		// No transition: the message goes on unchanged and the state stays as it is.
		if (transition == null) {
		    intercom.getDistributor().queueMessage(message);
		    continue;
		}
		MessageVector handlers = conversation.actionsFor(transition);
		for (int i = 0; handlers != null && i < handlers.size(); i++)
		    ((ActionHandler) handlers.elementAt(i)).action(this, message);
		// A sticky transition forwards the message after all of its actions have run.
		if (conversation.isSticky(transition))
		    intercom.getDistributor().queueMessage(message);
		intercom.debugLog("cnv", label + ": " + state + " --" + transition + "--> "
				  + conversation.getTransitionTarget(transition));
		// The state moves only after every action returned. An exception skips this, so the task
		// stays in its old state and takes the next message.
		state = conversation.getTransitionTarget(transition);
	    } catch (ServiceException e) {
		intercom.logException("cnv", e);
	    } catch (TextException e) {
		intercom.logException("cnv", e);
	    }
	}
	// Deregisters only after the input is drained, so the Intercom tracks the task until its last
	// message.
	intercom.removeThread(this);
    }

    /** Hands a message to the task; false once its input is closed. */
    boolean accept(Message message) {
	return input.enqueue(message);
    }

    /** Ends the conversation: messages already handed over are still processed. */
    void perform() {
	requestStop();
    }

    void requestStop() {
	input.close_source();
    }

    public String toString() {
	return label;
    }

    Task(Intercom intercom, Conversation conversation) {
	this.intercom = intercom;
	this.conversation = conversation;
	this.state = conversation.getStartState();
	// The label comes from the Intercom's checkin and is what toString and the debug log show.
	this.label = intercom.conversationThreadLabel.checkin(conversation.getCheckinName() + ":", this);
	intercom.addThread(this);
    }
}
