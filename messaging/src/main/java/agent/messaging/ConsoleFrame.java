package agent.messaging;

import java.awt.Frame;

/**
 * The top-level window that holds an AgentConsole.
 */
class ConsoleFrame extends Frame {

    /**
     * Only passes the title to Frame; it holds no state of its own.
     */
    ConsoleFrame(String title) {
	super(title);
    }
}
