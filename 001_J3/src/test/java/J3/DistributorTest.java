package J3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import agent.messaging.FIFO;
import agent.messaging.Message;
import org.junit.Test;

/** Subscriptions keep their delivery bound, their delete flag and their direction. */
public class DistributorTest {

  @Test
  public void subscriptionsFollowTheirBoundDeleteAndDirection() throws Exception {
    Agents.ans();
    Intercom nia = new Intercom("nia", "file:001_J3/conf/agent.jif");
    String template = "(tell :language jif :content (count ?n))";
    FIFO two = nia.attend(null, template, null, 4, false, false, 2, true, false);
    FIFO all = nia.attend(null, template, null, 4, true, true, 0, true, false);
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
  }
}
