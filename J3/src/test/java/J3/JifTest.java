/*
 * Checks config lookup through colon-separated keys and the matching of message content against
 * templates with ?-variables, using agent.messaging.Jif. It also tests J3.Jif directly: eval, add,
 * key lookup and matching with equals.
 */
package J3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import agent.messaging.FIFO;
import agent.messaging.Jif;
import agent.messaging.Message;
import org.junit.Test;

/** J3 reads its config and matches message content with the one Jif of the program. */
public class JifTest {

  @Test
  public void configIsReadFromItsFileUrl() {
    Intercom alice = Agents.alice();
    // A key walks nested sections to a value; the second lookup yields an empty string.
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
    // The message that does not match is sent first, so the first item in the box shows the
    // template skipped it.
    for (Message m : new Message[] { other, match }) {
      m.put("receiver", alice.get_principal_agent_name());
      alice.send_message(m);
    }
    Message got = (Message) box.dequeue();
    // Content arrives parsed as agent.messaging.Jif rather than as a string, and toString puts
    // spaces around the parentheses.
    assertSame(Jif.class, got.get("content").getClass());
    assertEquals("( likes bob ( food \"pie\" ) )", got.get("content").toString());
  }

  /** J3's own Jif: eval with a variable, fields added after eval, a key part naming no child. */
  @Test(timeout = 5000)
  public void j3JifEvaluatesAndLooksUp() throws Exception {
    assertTrue(new J3.Jif("(f ?x)").eval());
    J3.Jif j = new J3.Jif("[f a]");
    j.eval();
    // Adding after eval puts the new field inside the brackets.
    j.add("(g b)");
    assertEquals("[ f a ( g b ) ]", j.toString());
    assertTrue(j.eval());
    assertEquals("", new J3.Jif("(r (a 1))").key("x:a"));
  }

  @Test
  public void j3JifMatches() throws Exception {
    // With a second argument, equals returns the matched Jif, here the concrete side. A ?x in the
    // pattern matches the constant a, including one nested a level down.
    assertEquals("[ l a ]", new J3.Jif("[l ?x]").equals(new J3.Jif("[l a]"), null).toString());
    assertEquals("( f ( g a ) )", new J3.Jif("(f (g ?x))").equals(new J3.Jif("(f (g a))"), null).toString());
    // ?x matches a, but c does not match b, so the whole match fails. A string does not match a
    // list, and neither does a field set to a non-Jif object.
    assertFalse(new J3.Jif("(f ?x c)").equals(new J3.Jif("(f a b)")));
    assertFalse(new J3.Jif("(f \"s\")").equals(new J3.Jif("(f (g))")));
    J3.Jif o = new J3.Jif("(f *)");
    o.set(1, (Object) new StringBuilder("x"));
    assertFalse(o.equals(new J3.Jif("(f (g))")));
  }
}
