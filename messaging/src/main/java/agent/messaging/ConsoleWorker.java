package agent.messaging;

import java.awt.TextArea;

/**
 * Drains the console's log queue into its text area. Each line passes the pause gate, so
 * Pause holds the log; the worker ends once the queue is closed and empty.
 */
class ConsoleWorker extends Thread {

    private Semaphore pauseGate;
    private TextArea outputArea;
    private FIFO logQueue;

    public void run() {
	String line;
	while ((line = (String) logQueue.dequeue()) != null) {
	    // Taking and returning the gate around each append lets whoever holds it stop output
	    // between lines, losing none.
	    pauseGate.P();
	    outputArea.append(line + "\n");
	    pauseGate.V();
	}
    }

    ConsoleWorker(Semaphore pauseGate, TextArea outputArea, FIFO logQueue) {
	this.pauseGate = pauseGate;
	this.outputArea = outputArea;
	this.logQueue = logQueue;
    }
}
