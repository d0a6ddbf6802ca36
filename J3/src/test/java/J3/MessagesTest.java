package J3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import agent.messaging.FIFO;
import agent.messaging.FQAN;
import agent.messaging.Jif;
import agent.messaging.Message;
import agent.messaging.MessageX;
import java.net.Socket;
import java.util.Date;
import org.junit.Test;

/** Messages, ask and reply, and the directory, between agents registered with the ANS. */
public class MessagesTest {

  /** The receiver takes one ask through a template and answers it. */
  static void answerOne(final Intercom receiver) {
    // Bound 1, so each call answers exactly one ask.
    final FIFO inbox = receiver.attend(null, "(ask-one :language jif :content (hello ?x))",
                     null, 4, true, true, 1, true, false);
    new Thread() {
      public void run() {
        try {
          Message ask = (Message) inbox.dequeue();
          Message reply = new Message("(tell :language jif :content (hi))");
          // The reply goes back to the sender, and in-reply-to carries the ask's reply-with so the
          // asker's attend picks it up.
          reply.put("receiver", ask.get("sender"));
          reply.put("in-reply-to", ask.get("reply-with"));
          receiver.send_message(reply);
        } catch (MessageX e) {
          // An exception here ends only this thread, so the test sees it as a missing reply.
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
    // verify_name creates no listing, so b starts with no entry for a.
    assertFalse(b.get_WhitePages().verify_name(name));
    answerOne(a);
    Message ask = new Message("(ask-one :language jif :content (hello there))");
    ask.put("receiver", name);
    Message reply = b.attend(ask);
    assertEquals("tell", reply.get("performative"));
    assertEquals(ask.get("reply-with"), reply.get("in-reply-to"));
    // Waiting for delivery ensures the address lookup made by the send is finished before the
    // listing is checked.
    b.await_delivery((String) ask.get("reply-with"));
    // bob learnt alice's address from the ANS
    assertTrue(b.get_WhitePages().verify_name(name));
  }

  @Test
  public void askAndReplyOverTcpip() throws Exception {
    exchange("file:J3/conf/agent.jif", "amy", "ben");
  }

  @Test(timeout = 20000)
  public void askAndReplyOverTcpip2() throws Exception {
    // a register without a sender, read as text, leaves the ANS's later replies whole
    Agents.ans();
    // Raw bytes go straight to the ANS port, and the socket closes right after.
    try (Socket s = new Socket("localhost", 4710)) {
      s.getOutputStream().write("(register :receiver ans :language jif :ontology J3Comm :content (x))".getBytes());
    }
    // Gives the ANS time to read the partial register before the exchange starts.
    Thread.sleep(500);
    exchange("file:J3/src/test/resources/tcpip2.jif", "cat", "dan");
  }

  @Test
  public void askAndReplyWithoutFastTrack() throws Exception {
    exchange("file:J3/src/test/resources/slow.jif", "eve", "fay");
  }

  @Test(timeout = 20000)
  public void aDeadAddressIsPassedOverForTheNext() throws Exception {
    Intercom alice = Agents.alice();
    Intercom lou = new Intercom("lou", "file:J3/conf/agent.jif");
    FQAN name = lou.get_principal_agent_name();
    // lou's own listing under lou.local holds its live tcpip address.
    String live = lou.get_WhitePages().lookup_cached_addressEnum(new FQAN("lou.local"), "tcpip")
                  .next().getAddress();
    // The dead address is added before the live one.
    alice.get_WhitePages().add_address(name, "tcpip", "localhost:1", new Date());
    alice.get_WhitePages().add_address(name, "tcpip", live, new Date());
    answerOne(lou);
    Message ask = new Message("(ask-one :language jif :content (hello there))");
    ask.put("receiver", name);
    // A reply comes only if the live address is tried after the dead one fails.
    assertEquals("tell", alice.attend(ask).get("performative"));
  }

  @Test
  public void directoryListsAndUnregisters() throws Exception {
    Intercom alice = Agents.alice();
    Intercom gus = new Intercom("gus", "file:J3/conf/agent.jif");
    String name = gus.get_principal_agent_name().toString();
    assertTrue(gus.registry_listing("ans").contains(name));
    assertTrue(gus.registry_listing("ans").contains(alice.get_principal_agent_name().toString()));
    assertTrue(gus.unregister(gus.get_principal_agent_name()));
    Message reply = alice.attend(new Message("(ask-all :receiver ans :language jif :ontology J3Comm"
                        + " :content (contact_info \"" + name + "\" ?p ?a ?t))"));
    // After unregistering, the ANS returns no contact tuples for the name.
    assertEquals(0, ((Jif) reply.get("content")).arity());
  }

  @Test(timeout = 20000)
  public void failedSendsStillEndAndBadNamesAreRefused() throws Exception {
    Intercom alice = Agents.alice();
    // no address: the ANS knows no such agent
    Message m = new Message("(tell :receiver nobody.ans :language jif :content (hi))");
    // await_delivery returns even when the ANS has no address for the receiver.
    alice.await_delivery(alice.send_message(m));
    // an address where nobody listens
    alice.get_WhitePages().add_address(new FQAN("ghost.ans"), "tcpip", "localhost:1", new Date());
    m = new Message("(tell :receiver ghost.ans :language jif :content (hi))");
    alice.await_delivery(alice.send_message(m));
    // The failed connect drops the address from the cache, so the cached lookup returns null.
    assertNull(alice.get_WhitePages().lookup_cached_addressEnum(new FQAN("ghost.ans"), "tcpip"));
    // the transport still sends after the failed connect
    assertTrue(alice.registry_listing("ans").contains(alice.get_principal_agent_name().toString()));
    // the dropped address, given again, is listed again
    alice.get_WhitePages().add_address(new FQAN("ghost.ans"), "tcpip", "localhost:1", new Date());
    assertEquals("localhost:1", alice.get_WhitePages()
                 .lookup_cached_addressEnum(new FQAN("ghost.ans"), "tcpip").next().getAddress());
    // no receiver: nothing is sent, and an ask of it gets no reply
    assertNull(alice.send_message(new Message("(tell :language jif :content (hi))")));
    assertNull(alice.attend(new Message("(ask-one :language jif :content (hi))")));
    // A string that is not a valid name is refused by both unregister and registry_listing.
    assertFalse(alice.unregister("not a name"));
    assertNull(alice.registry_listing("not a name"));
  }
}
