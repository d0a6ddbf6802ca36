/*
 * Registers with the Distributor a query for ask-all contact_info messages in jif under the J3Comm
 * ontology and answers each one taken from the returned queue. For each, it reads the subject
 * name, finds the registry's cache for the subject's domain, and gathers a descriptor of every
 * record under each of the subject's protocols into an address_list, sent back as a tell carrying
 * the asker's reply-with id. A domain with no cache gets a sorry. shutdown() clears running and
 * closes the queue, which ends the loop.
 */
package agent.messaging;

import java.util.Vector;

/**
 * ANS thread answering contact_info queries for a domain it serves with
 * a tell whose content is the address_list of the cached records.
 */
class EventChannel
    extends Thread {

    Intercom intercom = null;
    Directory registry = null;
    Distributor distributor = null;

    final String embed = "(contact_info ?name ?protocol ?address ?timestamp)";

    final String errorMessage = "An error occurred while processing your request.";

    final String query =
	"(ask-all :language jif" +
	" :ontology J3Comm" +
	" :content " + embed + ")";

    boolean running = true;

    FIFO queue = null;

    protected EventChannel(Intercom intercom) {
	this.intercom = intercom;
	registry = intercom.getRegistry();
	distributor = intercom.getDistributor();
	// Started from the constructor; all fields must be set first.
	start();
    }

    protected void shutdown() {
	intercom.logger.log("EventChannel going down.");
	running = false;
	// Closing the queue makes dequeue() return null, which breaks the loop in run().
	queue.close_all();
    }

    public void run() {
	FQAN applicant = null;
	AddressResolver cache = null;
	RecordCursor cursor = null;
	ContactRecord record = null;
	FQAN subject = null;
	Message message = null;
	Jif list = null;
	Jif ci = null;
	if (running) {
	    queue =
		distributor.dispatch(null, query, null, 4, true, true, 0, true, false);
	    while (true) {
		try {
		    message = (Message) queue.dequeue();
		    if (message == null) break;
		    ci = (Jif) message.get("content");
		    subject = new FQAN(ci.field(1));
		    // A name with no domain raises FQANX, so the catch below answers with an error.
		    if (subject.domain() == null) throw new FQANX();
		    cache = registry.getCache(subject.domain());
		    if (cache == null) {
			registry.sendSorry(message, "Wrong host for requested domain.");
			continue;
		    }
		    // -1 builds a list; it is made a tuple once filled
		    list = new Jif("address_list", -1);
		    Vector p = cache.getRecords(subject);
		    String protocol = null;
		    for (int i = -1; ++i < p.size() ;) {
			protocol = (String) p.elementAt(i);
			// The cursor is null when the cache holds no list for that protocol.
			cursor = cache.openRecords(subject, protocol, false);
			if (cursor != null)
			    while ((record = cursor.next()) != null)
				list.add(record.getDescriptor());
		    }
		    list.make_tuple();
		    applicant = (FQAN) message.get("sender");
		    String rid = (String) message.get("reply-with");
		    if (list == null) {
			registry.sendSorry(message, "Unable to provide an address.");
		    } else {
			intercom.send_message(registry.buildMsg("tell", null, applicant, "jif",
								"J3Comm", rid, null, list));
		    }
		} catch (Exception e) {
		    // Any failure, malformed content included, is answered with the error text plus the
		    // exception.
		    registry.sendError(message, errorMessage + e);
		}
	    }
	}
	intercom.logger.log("EventChannel is down.");
    }
}
