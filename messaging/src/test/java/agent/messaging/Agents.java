package agent.messaging;

/** The agents the tests share in one VM: the ANS and alice, from the shipped configs. */
class Agents {

    private static Intercom ans;
    private static Intercom alice;

    static synchronized Intercom ans() {
	// Synchronized lazy creation: all tests in the VM share one ans and one alice.
	if (ans == null)
	    ans = new Intercom("ans", "file:messaging/conf/ans.jif");
	return ans;
    }

    static synchronized Intercom alice() {
	// Makes sure ans exists before alice is created, whichever test asks first.
	ans();
	if (alice == null)
	    alice = new Intercom("alice", "file:messaging/conf/agent.jif");
	return alice;
    }
}
