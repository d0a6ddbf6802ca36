/*
 * Tests delivery between two agents in one VM through the virtual message depot. It checks that
 * both the ask and the tell went through the VMD and that no socket address was needed. It then
 * stops both agents and counts the listener shutdown lines in the captured log. The second test
 * checks that a MessageSlot put blocks until a taker takes the message.
 */
package agent.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class VmdTest {

    @Test
    public void agentsInOneVmDeliverThroughTheVmd() throws Exception {
	Agents.ans();
	PrintStream out = System.out;
	final ByteArrayOutputStream log = new ByteArrayOutputStream();
	System.setOut(new PrintStream(log, true));
	try {
	    // vmd.jif makes the VMD log each intercepted message to stdout, which is captured here.
	    Intercom vic = new Intercom("vic", "file:messaging/src/test/resources/vmd.jif");
	    Intercom wes = new Intercom("wes", "file:messaging/src/test/resources/vmd.jif");
	    MessagesTest.answerOne(vic);
	    Message ask = ConversationsTest.ask(vic);
	    Message reply = wes.attend(ask);
	    assertEquals(ask.get("reply-with"), reply.get("in-reply-to"));
	    // Both the ask and the tell must have gone through the VMD.
	    assertTrue(log.toString().contains("VMD transmission intercepted : (ask-one"));
	    assertTrue(log.toString().contains("VMD transmission intercepted : (tell"));
	    // no socket address of vic was needed
	    assertFalse(wes.getAgentTable().isCached(vic.get_principal_agent_name()));

	    vic.critical_stop();
	    wes.critical_stop();
	    Object listenersDown = new Object() {
		public String toString() {
		    // Splitting with -1 keeps trailing empty pieces, so the count is occurrences plus one:
		    // "3" means two shutdown lines.
		    return "" + log.toString().split("VMDListener shutting down.", -1).length;
		}
	    };
	    assertTrue(ConsoleTest.shows(listenersDown, "3"));
	} finally {
	    System.setOut(out);
	}
    }

    @Test
    public void aPutAfterTheSlotWasClearedWaitsForItsTaker() throws Exception {
	final MessageSlot slot = new MessageSlot(null);
	slot.clear();
	// A take after clear returns null at once instead of blocking.
	assertNull(slot.take());
	Thread put = new Thread() { public void run() { slot.put(new Message()); } };
	put.start();
	put.join(300);
	// The put is still blocked after 300 ms, since no one has taken from the slot.
	assertTrue(put.isAlive());
	// The take releases the blocked put, which then ends within two seconds.
	assertNotNull(slot.take());
	put.join(2000);
	assertFalse(put.isAlive());
    }
}
