/*
 * Runs against the shared ans and alice from Agents and checks what the ANS serves. This covers
 * its own protocols and address, alice's registered name and repeat registration. It also covers
 * the listing and contact_info address requests for a known, a foreign and a malformed name.
 */
package J3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import agent.messaging.FQAN;
import agent.messaging.Jif;
import agent.messaging.Message;
import java.util.Vector;
import org.junit.Test;

/** Start, the name server and registration, with the shipped configs. */
public class NameServerTest {

  @Test
  public void startsWithItsServicesAndName() throws Exception {
    Intercom ans = Agents.ans();
    assertEquals("ans", ans.get_principal_agent_name().toString());
    // its transport listens, and its address is in its own white pages
    Vector own = ans.get_WhitePages().lookup_protocols();
    // Both transports appear in the ANS's own white pages, and its tcpip address ends with port
    // 4710.
    assertTrue(own.contains("tcpip") && own.contains("tcpip2"));
    assertTrue(ans.get_WhitePages().lookup_cached_addressEnum(new FQAN("ans"), "tcpip")
               .next().getAddress().endsWith(":4710"));
    assertEquals("alice.local", Agents.alice().get_Directory().get_principal_agent_listing().toString());
  }

  @Test(timeout = 20000)
  public void aConfigThatCannotBeReadStillLetsTheConstructorReturn() {
    // Passes if the constructor returns within the 20 s timeout; nothing else is asserted.
    new Intercom("zed", "file:J3/conf/missing.jif");
  }

  @Test
  public void agentTakesTheNameTheAnsGives() throws Exception {
    Intercom alice = Agents.alice();
    FQAN name = alice.get_principal_agent_name();
    assertEquals("alice", name.localName());
    assertEquals("ans", alice.get_principal_ans_name().toString());
    // a later registration is accepted too, while the principal name stays
    assertTrue(alice.register(new FQAN("ans")));
    assertEquals(name.toString(), alice.get_principal_agent_name().toString());
    assertFalse(alice.register("not a name"));
  }

  @Test
  public void ansAnswersListingAndAddressRequests() throws Exception {
    Intercom alice = Agents.alice();
    String name = alice.get_principal_agent_name().toString();
    assertTrue(alice.registry_listing("ans").contains(name));

    // An ask-all with variables for protocol, address and time. The reply content is an
    // address_list whose first entry holds the protocol as its second field.
    Message reply = alice.attend(new Message("(ask-all :receiver ans :language jif :ontology J3Comm"
                                             + " :content (contact_info \"" + name + "\" ?p ?a ?t))"));
    assertEquals("tell", reply.get("performative"));
    Jif list = (Jif) reply.get("content");
    assertEquals("address_list", list.name());
    assertEquals("tcpip", list.jif_field(1).field(2));

    reply = alice.attend(new Message("(ask-all :receiver ans :language jif :ontology J3Comm"
                                     + " :content (contact_info \"x.other.ans\" ?p ?a ?t))"));
    // A name under another domain gets sorry, and an unparseable name gets error.
    assertEquals("sorry", reply.get("performative"));
    reply = alice.attend(new Message("(ask-all :receiver ans :language jif :ontology J3Comm"
                                     + " :content (contact_info \"not a name\" ?p ?a ?t))"));
    assertEquals("error", reply.get("performative"));
  }
}
