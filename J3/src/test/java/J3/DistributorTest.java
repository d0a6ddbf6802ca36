package J3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import agent.messaging.FIFO;
import agent.messaging.Message;
import java.util.List;
import java.util.stream.Stream;
import org.junit.Test;

/** Subscriptions keep their delivery bound, their delete flag and their direction. */
public class DistributorTest {

  @Test
  public void subscriptionsFollowTheirBoundDeleteAndDirection() throws Exception {
    Agents.ans();
    Intercom nia = new Intercom("nia", "file:J3/conf/agent.jif");
    String template = "(tell :language jif :content (count ?n))";
    // Bound 2 and not deleting: closes after two messages and leaves them for the other
    // subscriptions.
    FIFO two = nia.attend(null, template, null, 4, false, false, 2, true, false);
    // A bound of 0 here takes all three tells.
    FIFO all = nia.attend(null, template, null, 4, true, true, 0, true, false);
    // The last two flags select sent rather than received messages, so this box gets the outgoing
    // copy.
    FIFO sent = nia.attend(null, template, null, 4, false, false, 1, false, true);
    for (int i = 1; i <= 3; i++) {
      Message tell = new Message("(tell :language jif :content (count " + i + "))");
      tell.put("receiver", nia.get_principal_agent_name());
      nia.send_message(tell);
    }
    // received: the first subscription closes after two, and does not take them from the second
    assertNotNull(two.dequeue());
    assertNotNull(two.dequeue());
    assertNull(two.dequeue());
    for (int i = 0; i < 3; i++)
      assertEquals("tell", ((Message) all.dequeue()).get("performative"));
    // sent: the outgoing copy
    assertEquals(nia.get_principal_agent_name().toString(), ((Message) sent.dequeue()).get("receiver").toString());
    assertNull(sent.dequeue());
    // a deleting subscription of life 1 is closed after its message; the next one gets the next
    String price = "(ask-one :language jif :content (price ?x))";
    // Deleting with a bound of 1: it takes one ask and then closes.
    FIFO one = nia.attend(null, price, null, 4, true, true, 1, true, false);
    for (int i = 1; i <= 2; i++) {
      Message ask = new Message("(ask-one :language jif :content (price " + i + "))");
      ask.put("receiver", nia.get_principal_agent_name());
      nia.send_message(ask);
    }
    String first = ((Message) one.dequeue()).get("content").toString();
    assertNull(one.dequeue());
    // This subscription is made after both sends and still receives the second ask.
    FIFO next = nia.attend(null, price, null, 4, true, true, 1, true, false);
    String second = ((Message) next.dequeue()).get("content").toString();
    // each ask-one has a conversation thread of its own, so either may come first
    assertEquals(List.of("( price 1 )", "( price 2 )"), Stream.of(first, second).sorted().toList());
    // a template that does not parse gives a mailbox that is already at its end
    assertNull(nia.attend(null, "(tell", null, 4, true, true, 1, true, false).dequeue());
  }
}
