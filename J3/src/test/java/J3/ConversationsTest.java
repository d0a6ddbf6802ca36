/*
 * Exercises conversation handling. A full ask and tell exchange must end its ConversationThread
 * and drop it from the Intercom's table. Default conversations are added and removed, changing
 * whether a send starts a thread, and pausing holds delivery until unpause. The state table
 * printed from conf/ask.jif, the transition rules and the routing of received messages to a bypass
 * queue are also checked. Private state is read by reflection where no accessor exists.
 */
package J3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import agent.messaging.FIFO;
import agent.messaging.Message;
import agent.messaging.MessageX;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import org.junit.Test;

/** The conversation of conf/ask.jif (an ask answered by a tell), pausing and the bypass. */
public class ConversationsTest {

  static final String CONFIG = "file:J3/conf/agent.jif";
  static final String ASK = "file:J3/conf/ask.jif";

  /** The Intercom's record of running conversation threads. */
  static Hashtable running(Intercom intercom) throws Exception {
    // Reads the private field by its name, so renaming it in Intercom breaks this helper at run
    // time, not at compile time.
    Field threads = Intercom.class.getDeclaredField("running_conversations");
    threads.setAccessible(true);
    return (Hashtable) threads.get(intercom);
  }

  static Message ask(Intercom receiver) throws MessageX {
    // Builds a new message on each call; tests that send twice call it again rather than sending
    // one object twice.
    Message ask = new Message("(ask-one :language jif :content (hello there))");
    ask.put("receiver", receiver.get_principal_agent_name());
    return ask;
  }

  @Test
  public void askAndReplyRunTheConversationToItsEnd() throws Exception {
    Agents.ans();
    Intercom ida = new Intercom("ida", CONFIG);
    Intercom jon = new Intercom("jon", CONFIG);
    // Starts ida's answering thread before jon sends the ask.
    MessagesTest.answerOne(ida);
    Message ask = ask(ida);
    Message reply = jon.attend(ask);
    assertEquals("tell", reply.get("performative"));
    // The thread is found by the ask's reply-with key. After the join it must also be gone from
    // running_conversations.
    ConversationThread task = jon.get_conversation_thread_for_key((String) ask.get("reply-with"));
    task.join(5000);
    assertFalse(task.isAlive());
    assertFalse(running(jon).containsValue(task));
  }

  @Test
  public void defaultConversationsAreAddedRemovedAndPaused() throws Exception {
    Intercom alice = Agents.alice();
    Intercom kim = new Intercom("kim", CONFIG);
    Conversation conversation = new Conversation(kim, ASK);
    // With the defaults cleared, a send starts no conversation thread for its key. Adding the
    // ask.jif conversation makes the next send start one.
    kim.clear_default_conversations();
    Message ask = ask(alice);
    kim.send_message(ask);
    assertNull(kim.get_conversation_thread_for_key((String) ask.get("reply-with")));
    kim.add_default_conversation(conversation);
    kim.send_message(ask = ask(alice));
    assertNotNull(kim.get_conversation_thread_for_key((String) ask.get("reply-with")));
    // Removal returns true only the first time; the second call finds nothing to remove.
    assertTrue(kim.remove_default_conversation(conversation));
    assertFalse(kim.remove_default_conversation(conversation));

    // The box subscribes before kim pauses, so it can show that nothing arrives during the pause.
    FIFO box = kim.attend(null, "(tell :language jif :content (wait))", null, 4, true, true, 1, true, false);
    kim.pause();
    Message tell = new Message("(tell :language jif :content (wait))");
    tell.put("receiver", kim.get_principal_agent_name());
    alice.send_message(tell);
    Thread.sleep(500);
    // After 500 ms paused, the box is still empty. Unpausing lets the held tell through, and
    // dequeue waits for it.
    assertEquals(0, box.size());
    kim.unpause();
    assertNotNull(box.dequeue());
  }

  @Test
  public void showConversationPrintsItsStateTable() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Conversation c = new Conversation(Agents.alice());
    assertTrue(c.parse(ASK));
    // A file that cannot be read makes parse return false rather than throw.
    assertFalse(new Conversation(Agents.alice()).parse("file:J3/conf/missing.jif"));
    c.show_conversation(new PrintStream(out));
    String table = out.toString();
    // The expected rows follow conf/ask.jif: an ask-one takes START to asked, and a tell takes
    // asked to done.
    assertTrue(table.contains("*START  ask         asked  (ask-one)"));
    assertTrue(table.contains("asked   answer      done   (tell)"));
  }

  @Test
  public void transitionsAreReplacedAndUnknownNamesRefused() throws Exception {
    Conversation c = new Conversation(Agents.alice());
    c.state("a");
    c.state("b");
    // Defining the transition "go" again replaces its target, so the later one, b, wins.
    c.transition("go", "START", "a", null);
    c.transition("go", "START", "b", null);
    assertEquals("b", c.get_target_state("go"));
    try {
      // An unknown target state throws NoSuchStateX with the state name as its message. An unknown
      // transition name likewise throws NoSuchTransitionX with its name.
      c.transition("x", "START", "nowhere", null);
      fail();
    } catch (NoSuchStateX e) {
      assertEquals("nowhere", e.getMessage());
    }
    try {
      c.get_target_state("none");
      fail();
    } catch (NoSuchTransitionX e) {
      assertEquals("none", e.getMessage());
    }
  }

  @Test
  public void withBypassReceivedMessagesWaitOnTheBypass() throws Exception {
    Agents.ans();
    // With this config a received tell lands on the bypass queue, where dequeue returns it. The
    // content prints with spaces around each token.
    Intercom hal = new Intercom("hal", "file:J3/src/test/resources/bypass.jif");
    Message tell = new Message("(tell :language jif :content (bypassed))");
    tell.put("receiver", hal.get_principal_agent_name());
    hal.send_message(tell);
    Message got = (Message) hal.get_bypass().dequeue();
    assertEquals("( bypassed )", got.get("content").toString());
  }
}
