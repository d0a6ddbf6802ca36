package agent.messaging;

/**
 * Pairs the two values the Intercom keeps per message id: the conversation
 * id and the thread id to copy into a reply.
 */
class ConfigEntry {

    String conversationId;
    String threadId;

    /**
     * Holds the two values as given; neither is checked.
     */
    ConfigEntry(String conversationId, String threadId) {
	this.conversationId = conversationId;
	this.threadId = threadId;
    }
}
