/*
 * Tests agent start with the shipped configs: the ANS's services and its listening transport, a
 * config that cannot be read, common ancestors of names, the name the ANS assigns on registration,
 * and the ANS's replies to listing and contact_info requests. The ANS and alice are shared across
 * tests through Agents.
 */
package agent.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/** Start, the name server and registration, with the shipped configs. */
public class NameServerTest {

    @Test
    public void startsWithItsServicesAndName() throws Exception {
	// Agents.ans() returns the one ANS shared by every test in this VM.
	Intercom ans = Agents.ans();
	assertEquals("ans", ans.get_principal_agent_name().toString());
	assertNotNull(ans.getDistributor());
	assertNotNull(ans.getDefaultConversations());
	assertNotNull(ans.getDispatcher());
	// its transport listens, and its address is in its own white pages
	Vector own = ans.getAgentTable().getRecords(ans.getRegistry().getLocalFqan());
	// getRecords lists the transport names held for the local name; both transports are expected.
	assertTrue(own.contains("tcpip") && own.contains("tcpip2"));
	// Other tests write raw text to this port.
	assertTrue(ans.getAgentTable().openRecords(new FQAN("ans"), "tcpip").next().getAddress().endsWith(":4700"));
	// alice's local name is alice.local, apart from the name the ANS gives her.
	assertEquals("alice.local", Agents.alice().getRegistry().getLocalFqan().toString());
    }

    @Test(timeout = 20000)
    public void aConfigThatCannotBeReadStillLetsTheConstructorReturn() {
	// The timeout turns a constructor that hangs on a missing config into a failure.
	new Intercom("zed", "file:messaging/conf/missing.jif");
    }

    @Test
    public void namesShareTheirCommonDomainOnly() throws Exception {
	// Two different names under ans give 0; the same name twice gives 1.
	assertEquals(0, new FQAN("a.ans").commonAncestor(new FQAN("b.ans")));
	assertEquals(1, new FQAN("a.ans").commonAncestor(new FQAN("a.ans")));
    }

    @Test(timeout = 20000)
    public void agentTakesTheNameTheAnsGives() throws Exception {
	Intercom alice = Agents.alice();
	FQAN name = alice.get_principal_agent_name();
	assertEquals("alice", name.localName());
	assertEquals("ans", name.domain().toString());
	assertEquals("ans", alice.get_principal_ans_name().toString());
	// a later registration, just after another agent's, is answered to alice too, while the
	// principal name stays
	new Intercom("gil", "file:messaging/conf/agent.jif");
	// A register that comes right after gil's must still be answered to alice with true.
	assertTrue(alice.register(new FQAN("ans")));
	// The principal name does not change after the second registration.
	assertEquals(name.toString(), alice.get_principal_agent_name().toString());
	assertTrue(!alice.canRegister("not a name"));
    }

    @Test
    public void ansAnswersListingAndAddressRequests() throws Exception {
	Intercom alice = Agents.alice();
	String name = alice.get_principal_agent_name().toString();
	Vector listing = alice.registry_listing("ans");
	assertTrue(listing.contains(name));

	// The query leaves ?p ?a ?t for the ANS to fill.
	Message reply = alice.attend(new Message("(ask-all :receiver ans :language jif :ontology J3Comm"
						 + " :content (contact_info \"" + name + "\" ?p ?a ?t))"));
	assertEquals("tell", reply.get("performative"));
	Jif list = (Jif) reply.get("content");
	assertEquals("address_list", list.name());
	// Field 1 of the address list is its first entry, and that entry's field 2 holds the transport
	// name.
	assertEquals("tcpip", list.jif_field(1).field(2));

	reply = alice.attend(new Message("(ask-all :receiver ans :language jif :ontology J3Comm"
					 + " :content (contact_info \"x.other.ans\" ?p ?a ?t))"));
	// A well-formed name the ANS does not know gets sorry; a string that is not a name gets error.
	assertEquals("sorry", reply.get("performative"));
	reply = alice.attend(new Message("(ask-all :receiver ans :language jif :ontology J3Comm"
					 + " :content (contact_info \"not a name\" ?p ?a ?t))"));
	assertEquals("error", reply.get("performative"));
    }
}
