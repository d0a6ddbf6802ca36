/*
 * Tests Jif expressions: parsing and printing, colon-path lookup, matching with ?variables and an
 * optional binding template, boolean evaluation, and reading a config from a file URL.
 */
package agent.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JifTest {

    @Test
    public void parsesPrintsAndLooksUp() throws Exception {
	Jif c = new Jif("(config (a (b \"1\") (c \"2\")) (list \"x\" \"y\" \"z\"))");
	// Printing puts a space between every element and parenthesis.
	assertEquals("( config ( a ( b \"1\" ) ( c \"2\" ) ) ( list \"x\" \"y\" \"z\" ) )", c.toString());
	// key follows a colon-separated path of names. [n] counts the head as 0, so list:[2] is "y",
	// and getNum counts the 3 list elements.
	assertEquals("2", c.key("a:c"));
	assertEquals(3, c.getNum("list"));
	assertEquals("y", c.key("list:[2]"));
	// A missing path gives "" rather than null, even with more steps after it; getNum gives 0.
	assertEquals("", c.key("a:missing"));
	assertEquals("", c.key("a:missing:c"));
	assertEquals(0, c.getNum("missing"));
	// The lookup takes the first a child at the top and then its x, not the nested a.
	assertEquals("1", new Jif("(cfg (a (x \"1\") (a \"2\")))").key("a:x"));
	// set also counts the head as 0, so position 2 is the list, which is replaced whole.
	c.set(2, "(list \"p\")");
	assertEquals("p", c.key("list:[1]"));
    }

    @Test
    public void matchesWithVariablesAndBindings() throws Exception {
	Jif pattern = new Jif("(likes ?x (food \"pie\"))");
	Jif fact = new Jif("(likes bob (food \"pie\"))");
	// A match returns the bound expression; a mismatch returns null.
	assertEquals("( likes bob ( food \"pie\" ) )", pattern.equals(fact, null).toString());
	// With a third argument, the result is that template with the variables bound by the match,
	// here ?x = bob.
	assertEquals("( who bob )", fact.equals(pattern, new Jif("(who ?x)")).toString());
	assertNull(pattern.equals(new Jif("(likes bob (food \"cake\"))"), null));
	assertNull(new Jif("(p a)").equals(new Jif("(q a)"), null));
	assertEquals("[ l a b ]", new Jif("[l a ?x]").equals(new Jif("[l a b]"), null).toString());
	// A variable on the argument's side binds too, and the bound value fills the square-bracket
	// template.
	assertEquals("( who [ l a ] )", new Jif("(p a)").equals(new Jif("(p ?x)"), new Jif("(who [l ?x])")).toString());
	assertNull(new Jif("(p \"x\")").equals(new Jif("(p (q))"), null));
    }

    /**
     * The timeout turns an endless evaluation into a failure.
     */
    @Test(timeout = 10000)
    public void evaluatesBooleans() throws Exception {
	Jif e = new Jif("(and (true) (not (false)))");
	assertTrue(e.eval());
	assertEquals("( true )", e.get_resolvent().toString());
	Jif f = new Jif("(or (false) (false))");
	f.eval();
	assertEquals("( false )", f.get_resolvent().toString());
	// Bare atoms false and true evaluate like (false) and (true).
	Jif g = new Jif("(or false true)");
	g.eval();
	assertEquals("( true )", g.get_resolvent().toString());
	assertTrue(new Jif("(f ?x a)").eval());
    }

    @Test
    public void readsAFileUrl() {
	Jif config = Jif.JifReader("file:messaging/conf/ans.jif");
	assertEquals("true", config.key("runtime:ans_enabled"));
	// A missing file gives null instead of throwing.
	assertNull(Jif.JifReader("file:messaging/conf/missing.jif"));
    }
}
