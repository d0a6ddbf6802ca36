/*
 * Tests messaging between agents registered with the shared ANS. answerOne subscribes an agent to
 * one ask and answers it from a background thread. exchange starts two agents, has the second ask
 * the first by the name the ANS gave it, checks that the reply is matched to the ask, and checks
 * that the asker then holds the receiver's address. Other tests cover plain-text messages, a dead
 * address followed by a live one, directory listing and unregistering, and failed sends that still
 * end.
 */
package agent.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Date;
import org.junit.Test;

/** Messages, ask and reply, and the directory, between agents registered with the ANS. */
public class MessagesTest {

    /** The receiver takes one ask through a template and answers it. */
    static void answerOne(final Intercom receiver) {
	// The template is in place before the thread starts, so an ask sent right after this call
	// cannot arrive before the subscription exists.
	final FIFO inbox = receiver.attend(null, "(ask-one :language jif :content (hello ?x))",
					   null, 4, true, true, 1, true, false);
	new Thread() {
	    public void run() {
		try {
		    Message ask = (Message) inbox.dequeue();
		    Message reply = new Message("(tell :language jif :content (hi))");
		    // The reply goes to the ask's sender and carries its reply-with as in-reply-to, which
		    // is how the asker pairs the reply with its ask.
		    reply.put("receiver", ask.get("sender"));
		    reply.put("in-reply-to", ask.get("reply-with"));
		    receiver.send_message(reply);
		} catch (MessageX e) {
		    // MessageX is checked, so it is wrapped to leave run(); the thread then dies without
		    // replying.
		    throw new RuntimeException(e);
		}
	    }
	}.start();
    }

    /** bob asks alice by the name the ANS gave her, and gets her reply to his ask. */
    static void exchange(String config, String alice, String bob) throws Exception {
	Agents.ans();
	Intercom a = new Intercom(alice, config);
	Intercom b = new Intercom(bob, config);
	FQAN name = a.get_principal_agent_name();
	// Before any message is sent, b has no cached address for a.
	assertFalse(b.getAgentTable().isCached(name));
	answerOne(a);
	Message ask = new Message("(ask-one :language jif :content (hello there))");
	ask.put("receiver", name);
	// attend sends the ask and waits for the reply.
	Message reply = b.attend(ask);
	assertEquals("tell", reply.get("performative"));
	assertEquals(ask.get("reply-with"), reply.get("in-reply-to"));
	// Waits until the ask's delivery is over before checking the cache.
	b.await_delivery((String) ask.get("reply-with"));
	// bob learnt alice's address from the ANS
	assertTrue(b.getAgentTable().isCached(name));
    }

    @Test
    public void askAndReplyOverTcpip() throws Exception {
	exchange("file:messaging/conf/agent.jif", "amy", "ben");
    }

    @Test(timeout = 20000)
    public void askAndReplyOverTcpip2() throws Exception {
	// a register without a sender, read as text, leaves the ANS's later replies whole
	Agents.ans();
	// 4700 is the port of the ANS's tcpip transport, as NameServerTest checks. A raw register with
	// no sender is written and the socket closes at the end of the block.
	try (Socket s = new Socket("localhost", 4700)) {
	    s.getOutputStream().write("(register :receiver ans :language jif :ontology J3Comm :content (x))".getBytes());
	}
	// Gives the ANS time to read the stray message before the exchange.
	Thread.sleep(500);
	exchange("file:messaging/src/test/resources/tcpip2.jif", "cat", "dan");
    }

    @Test
    public void askAndReplyWithoutFastTrack() throws Exception {
	exchange("file:messaging/src/test/resources/slow.jif", "eve", "fay");
    }

    @Test
    public void messagesReadPlainTextAndCompareOnlyInOneLanguage() throws Exception {
	// An ascii message keeps its content as text, and printing drops the space before the closing
	// parenthesis.
	Message text = new Message("(tell :language ascii :content hello )");
	assertEquals("(tell :language ascii :content hello)", text.toString());
	assertEquals(text.toString(), text.toString());
	Message template = new Message("(tell :content (a))");
	// In subsumption mode, a template without :language does not equal a jif message.
	template.subsumption_mode();
	assertFalse(template.equals(new Message("(tell :language jif :content (a))")));
    }

    @Test(timeout = 20000)
    public void aDeadAddressIsPassedOverForTheNext() throws Exception {
	Intercom alice = Agents.alice();
	Intercom lou = new Intercom("lou", "file:messaging/conf/agent.jif");
	FQAN name = lou.get_principal_agent_name();
	// lou's live tcpip address, read from its own table under its local name.
	String live = lou.getAgentTable().openRecords(lou.getRegistry().getLocalFqan(), "tcpip")
	    .next().getAddress();
	// Nobody listens on port 1. It is stored before the live address, so the tell comes back only
	// if delivery moves on to the next record.
	alice.getAgentTable().storeRecord(name, "tcpip", "localhost:1", new Date());
	alice.getAgentTable().storeRecord(name, "tcpip", live, new Date());
	answerOne(lou);
	Message ask = new Message("(ask-one :language jif :content (hello there))");
	ask.put("receiver", name);
	assertEquals("tell", alice.attend(ask).get("performative"));
    }

    @Test
    public void directoryListsAndUnregisters() throws Exception {
	Intercom alice = Agents.alice();
	Intercom gus = new Intercom("gus", "file:messaging/conf/agent.jif");
	String name = gus.get_principal_agent_name().toString();
	// The ANS listing holds both the new agent and alice.
	assertTrue(gus.registry_listing("ans").contains(name));
	assertTrue(gus.registry_listing("ans").contains(alice.get_principal_agent_name().toString()));
	assertTrue(gus.unregister(gus.get_principal_agent_name()));
	Message reply = alice.attend(new Message("(ask-all :receiver ans :language jif :ontology J3Comm"
						 + " :content (contact_info \"" + name + "\" ?p ?a ?t))"));
	// After unregistering, the ANS's address list for gus is empty.
	assertEquals(0, ((Jif) reply.get("content")).arity());
    }

    @Test
    public void failedSendsStillEndAndBadNamesAreRefused() throws Exception {
	Intercom alice = Agents.alice();
	// no address: the ANS knows no such agent
	Message m = new Message("(tell :receiver nobody.ans :language jif :content (hi))");
	// send_message returns the key that await_delivery waits on; delivery ends even though the ANS
	// has no address for the receiver.
	alice.await_delivery(alice.send_message(m));
	// an address where nobody listens
	alice.getAgentTable().storeRecord(new FQAN("ghost.ans"), "tcpip", "localhost:1", new Date());
	m = new Message("(tell :receiver ghost.ans :language jif :content (hi))");
	alice.await_delivery(alice.send_message(m));
	// The address that failed was dropped from the table.
	assertNull(alice.getAgentTable().openRecords(new FQAN("ghost.ans"), "tcpip"));
	// the dropped address, given again, is listed again
	alice.getAgentTable().storeRecord(new FQAN("ghost.ans"), "tcpip", "localhost:1", new Date());
	// Storing the dropped address again lists it again.
	assertEquals("localhost:1",
		     alice.getAgentTable().openRecords(new FQAN("ghost.ans"), "tcpip").next().getAddress());
	// A string that does not parse as a name cannot be unregistered, and its listing is null.
	assertFalse(alice.canUnregister("not a name"));
	assertNull(alice.registry_listing("not a name"));
    }
}
