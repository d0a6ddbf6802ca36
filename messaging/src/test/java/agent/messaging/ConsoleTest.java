/*
 * Tests drive an agent's console window and its plain stdout log. The first two tests start an
 * agent whose config gives it an AgentConsole logger. They find its AWT widgets by walking the
 * component tree, then call the console's listener directly instead of going through the AWT event
 * queue. The agent's threads write to the log on their own schedule, so every log check polls
 * through shows(). The third test swaps System.out for a buffer and puts it back in a finally
 * block.
 */
package agent.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** The console window, the plain log and the all stop. */
public class ConsoleTest {

    /**
     * Config for the first two tests; both cast the Intercom's logger to AgentConsole, so this
     * config must give a window logger.
     */
    static final String CONSOLE = "file:messaging/src/test/resources/console.jif";

    /** Waits up to five seconds for the text to show. */
    static boolean shows(Object log, String text) throws InterruptedException {
	// toString is called again on each round, so an anonymous object over a TextArea or a byte
	// buffer yields the current text each time; the loop ends at the first hit.
	for (int i = 0; i < 50 && !log.toString().contains(text); i++)
	    Thread.sleep(100);
	// One more check after the loop, so a timeout yields false instead of throwing.
	return log.toString().contains(text);
    }

    /** The first component of the type, with the label if one is given. */
    static Component find(Container c, Class type, String label) {
	// Depth-first in component order: each child is tested before its own children are searched. A
	// label is compared only through a cast to Button, so callers pass a label only together with
	// Button.class.
	for (Component child : c.getComponents()) {
	    if (type.isInstance(child) && (label == null || label.equals(((Button) child).getLabel())))
		return child;
	    // On a hit in a nested container the search runs a second time to return the component;
	    // the tree does not change between the two runs.
	    if (child instanceof Container && find((Container) child, type, label) != null)
		return find((Container) child, type, label);
	}
	// Callers cast the result directly, so a missing widget shows up as a NullPointerException in
	// the test.
	return null;
    }

    static void press(AgentConsole console, Component source) {
	// The console tells its buttons and its text field apart by the event's source; the command
	// string is left empty because it is not used here.
	console.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
    }

    @Test
    public void windowShowsTheLogAndRunsCommands() throws Exception {
	// lee registers with the ANS during construction, so the ANS has to be running first.
	Agents.ans();
	Intercom lee = new Intercom("lee", CONSOLE);
	AgentConsole console = (AgentConsole) lee.logger;
	assertEquals("J3 Console for: lee", ((Frame) console.getParent()).getTitle());
	final TextArea area = (TextArea) find(console, TextArea.class, null);
	// The log view reads the TextArea live, so shows() sees text appended after this line.
	Object log = new Object() { public String toString() { return area.getText(); } };
	assertTrue(shows(log, "Registering lee.local with ans"));
	TextField field = (TextField) find(console, TextField.class, null);
	// Read after start, because the name is whatever the ANS gave lee.
	String name = lee.get_principal_agent_name().toString();
	// Each pair is a command and the result expected after it on its log line. The unregister
	// result starts with a space, so that line has two spaces before "success".
	String[][] commands = {
	    { "(get_principal_agent_name)", name },
	    { "(get_principal-ans_name)", "ans" },
	    { "(start java.lang.Object)", "success" },
	    { "(set_principal_agent_name lee.local)", "success" },
	    { "(register ans)", "success" },
	    { "(register lee.local ans)", "success" },
	    { "(unregister " + name + ")", " success" },
	    { "(bogus)", "fail" } };
	for (String[] command : commands) {
	    field.setText(command[0]);
	    // The field is the event source, which makes the console run the field's text as a
	    // command.
	    press(console, field);
	    // The command is the assertion message, so a failure names the command that broke.
	    assertTrue(command[0], shows(log, "command: " + command[0] + " " + command[1]));
	}
	// Expected once "(bogus)" has been run.
	assertTrue(shows(log, "Command not found"));
    }

    @Test
    public void pauseHoldsTheLogAndHaltStopsTheAgent() throws Exception {
	Agents.ans();
	Intercom may = new Intercom("may", CONSOLE);
	AgentConsole console = (AgentConsole) may.logger;
	final TextArea area = (TextArea) find(console, TextArea.class, null);
	Object log = new Object() { public String toString() { return area.getText(); } };
	Button pause = (Button) find(console, Button.class, "Pause");
	Button halt = (Button) find(console, Button.class, "Halt");
	// The first Pause press holds new log lines back from the TextArea.
	press(console, pause);
	console.log("held line");
	Thread.sleep(300);
	// Only shows that the line stayed out for 300 ms.
	assertFalse(log.toString().contains("held line"));
	// A second press releases the held line.
	press(console, pause);
	assertTrue(shows(log, "held line"));

	// The first Halt press asks the agent to stop.
	press(console, halt);
	assertTrue(shows(log, "Intercom answers all stop."));
	// Waits up to five seconds for the Halt button to turn red, then 200 ms more before checking
	// that the agent is still alive.
	for (int i = 0; i < 50 && !Color.red.equals(halt.getBackground()); i++)
	    Thread.sleep(100);
	Thread.sleep(200);
	assertTrue(may.isAlive()); // the window waits for a second Halt
	press(console, halt);
	// Only the second Halt press lets the agent's thread end.
	may.join(5000);
	assertFalse(may.isAlive());
    }

    @Test
    public void criticalStopShutsDownAsThePlainLogSays() throws Exception {
	PrintStream out = System.out;
	ByteArrayOutputStream log = new ByteArrayOutputStream();
	// Autoflush makes each println reach the buffer at once, so polling sees it.
	System.setOut(new PrintStream(log, true));
	try {
	    Intercom pat = new Intercom("pat", "file:messaging/src/test/resources/stop.jif");
	    // Checked without polling, so this line must already be printed when the constructor
	    // returns.
	    assertTrue(log.toString().contains("tcpip listening on"));
	    pat.critical_stop();
	    pat.join(5000);
	    assertFalse(pat.isAlive());
	    // Polled, because the shutdown runs on the agent's threads after the join.
	    assertTrue(shows(log, "Directory services have shut down."));
	} finally {
	    System.setOut(out);
	}
	// These checks run after System.out is restored. The buffer still holds everything written
	// while it was System.out, so each shows() call finds its line at once.
	for (String line : new String[] { "Intercom answers all stop.", "Stopping tcpip",
					   "tcpip stopped listening on", "Distributor has shut down.",
					   "MessageDispatcher has shut down.", "RegistrationService is down.",
					   "AnsListener is down.", "EventChannel is down." })
	    assertTrue(line, shows(log, line));
    }
}
