package J3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import agent.messaging.FIFO;
import agent.messaging.Jif;
import agent.messaging.Message;
import org.junit.Test;

/** J3 reads its config and matches message content with the one Jif of the program. */
public class JifTest {

  @Test
  public void configIsReadFromItsFileUrl() {
    Intercom alice = Agents.alice();
    assertEquals("localhost:4710", alice.config("runtime:network:agents:_1:address"));
    assertEquals("", alice.config("runtime:network:agents:_2:name"));
  }

  @Test
  public void templatesMatchContentWithVariables() throws Exception {
    Intercom alice = Agents.alice();
    FIFO box = alice.attend(null, "(tell :language jif :content (likes ?who (food \"pie\")))",
                            null, 4, true, true, 1, true, false);
    Message other = new Message("(tell :language jif :content (likes bob (food \"cake\")))");
    Message match = new Message("(tell :language jif :content (likes bob (food \"pie\")))");
    for (Message m : new Message[] { other, match }) {
      m.put("receiver", alice.get_principal_agent_name());
      alice.send_message(m);
    }
    Message got = (Message) box.dequeue();
    assertSame(Jif.class, got.get("content").getClass());
    assertEquals("( likes bob ( food \"pie\" ) )", got.get("content").toString());
  }
}
