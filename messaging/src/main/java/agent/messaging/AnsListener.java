/*
 * Runs as a thread that takes unregister messages from a Distributor subscription. For each one it
 * clears the named entry, or one address, in the registry cache of the receiver's domain. It then
 * acknowledges the sender and mirrors the removal in the agent table. A failure at any step
 * answers with one generic error. Shutdown closes the queue, which makes dequeue return null and
 * ends the loop.
 */
package agent.messaging;

/**
 * ANS thread taking unregister requests: (fqan "name") drops the name,
 * (fqan "name" "protocol" "address") drops one of its addresses.
 */
class AnsListener
    extends Thread {

    Distributor distributor = null;
    Directory registry = null;
    Intercom intercom = null;
    AddressResolver routes = null;

    String query = "(unregister :language jif :ontology J3Comm)";
    String errorMessage = "An error occurred while processing your request.";

    FIFO queue = null;

    boolean running = true;

    AnsListener(Intercom intercom) {
	this.intercom = intercom;
	registry = intercom.getRegistry();
	distributor = intercom.getDistributor();
	routes = intercom.getAgentTable();
	// Started from the constructor; all fields must be set first.
	start();
    }

    protected void shutdown() {
	intercom.logger.log("AnsListener going down.");
	// running is read only once, when run begins; after that the loop ends through the closed
	// queue.
	running = false;
	queue.close_all();
    }

    public void run() {
	if (running) {
	    FQAN applicant = null;
	    AddressResolver cache = null;
	    FQAN domain = null;
	    FQAN givenFqan = null;
	    Message message = null;
	    Message reply = null;

	    // Subscribes on the listener thread itself, with a template that matches unregister
	    // messages in jif with ontology J3Comm.
	    queue = distributor.dispatch(null, query, null, 4, true, true, 0, true, false);

	    while (true) {
		try {
		    if ((message = (Message) queue.dequeue()) == null) break;

		    domain = (FQAN) message.get("receiver");
		    // The receiver names the registry domain; a domain with no cache makes the request
		    // fail.
		    if ((cache = registry.getCache(domain)) == null)
			throw new ServiceException("No registry for " + domain);

		    Jif ci = (Jif) message.get("content");
		    givenFqan = new FQAN(ci.field(1));
		    applicant = (FQAN) message.get("sender");

		    // Arity 1 carries only the name, so the whole entry goes. Arity 3 adds the protocol
		    // and address of the single record to drop.
		    if (ci.arity() == 1) {
			cache.clearEntry(givenFqan);
			String rid = (String) message.get("reply-with");
			reply = registry.buildMsg("reply", null, applicant, "jif", "J3Comm",
						  rid, null, "(acknowledge)");
			// Delivery of the acknowledgment is awaited before the route is cleared. So if the
			// applicant is the name being dropped, its address is still known for the reply.
			intercom.await_delivery(intercom.send_message(reply));
			routes.clearEntry(givenFqan);
		    } else if (ci.arity() == 3) {
			if (cache.removeRecord(givenFqan, ci.field(2), ci.field(3))) {
			    String rid = (String) message.get("reply-with");
			    reply = registry.buildMsg("reply", null, applicant, "jif", "J3Comm",
						      rid, null, "(acknowledge)");
			    intercom.await_delivery(intercom.send_message(reply));
			    routes.removeRecord(givenFqan, ci.field(2), ci.field(3));
			} else {
			    throw new ServiceException("No such address for " + givenFqan);
			}
		    } else {
			throw new ServiceException("Malformed request from " + applicant);
		    }
		} catch (Exception e) {
		    // Any exception, including the ServiceExceptions above, sends the generic error for
		    // this message, and the loop goes on to the next.
		    registry.sendError(message, errorMessage);
		}
	    }
	}
	// Logged once the loop ends, or at once if running was already false when run began.
	intercom.logger.log("AnsListener is down.");
    }
}
