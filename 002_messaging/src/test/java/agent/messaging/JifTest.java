package agent.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JifTest {

    @Test
    public void parsesPrintsAndLooksUp() throws Exception {
	Jif c = new Jif("(config (a (b \"1\") (c \"2\")) (list \"x\" \"y\" \"z\"))");
	assertEquals("( config ( a ( b \"1\" ) ( c \"2\" ) ) ( list \"x\" \"y\" \"z\" ) )", c.toString());
	assertEquals("2", c.key("a:c"));
	assertEquals(3, c.getNum("list"));
	assertEquals("y", c.key("list:[2]"));
	assertEquals("", c.key("a:missing"));
    }

    @Test
    public void matchesWithVariablesAndBindings() throws Exception {
	Jif pattern = new Jif("(likes ?x (food \"pie\"))");
	Jif fact = new Jif("(likes bob (food \"pie\"))");
	assertEquals("( likes bob ( food \"pie\" ) )", pattern.equals(fact, null).toString());
	assertEquals("( who bob )", fact.equals(pattern, new Jif("(who ?x)")).toString());
	assertNull(pattern.equals(new Jif("(likes bob (food \"cake\"))"), null));
	assertNull(new Jif("(p a)").equals(new Jif("(q a)"), null));
    }

    @Test
    public void evaluatesBooleans() throws Exception {
	Jif e = new Jif("(and (true) (not (false)))");
	assertTrue(e.eval());
	assertEquals("( true )", e.get_resolvent().toString());
	Jif f = new Jif("(or (false) (false))");
	f.eval();
	assertEquals("( false )", f.get_resolvent().toString());
    }

    @Test
    public void readsAFileUrl() {
	Jif config = Jif.JifReader("file:002_messaging/conf/ans.jif");
	assertEquals("true", config.key("runtime:ans_enabled"));
	assertNull(Jif.JifReader("file:002_messaging/conf/missing.jif"));
    }
}
