package agent.messaging;

/**
 * Takes messages from the directory's VMD slot and hands them to the
 * message handler.
**/
class VmdListener extends Thread {
    private Directory directory;
    private MessageSlot slot;
    private Message message;
    private DefaultConversationList handler;

    private Intercom intercom = null;
    public void run() {
        // A null message from the slot ends the listener
        while (true) {
            intercom.debugLog ("vmd", "Waiting for VMD transmission.");
            message = slot.take();
	    if (message == null)
		break;
            intercom.debugLog ("vmd", "VMD transmission intercepted : "+message);
            handler.message_intake (message, "", "");
        }
        intercom.logger.log ("VMDListener shutting down.");
    }

    VmdListener(Intercom jintercom) {
        handler = null;
        message = null;
        slot = null;
	directory = null;

	intercom = jintercom;
        handler = intercom.getDefaultConversations();
        directory = intercom.getRegistry();
        slot = directory.getVmd();
        this.start();
    }
}
