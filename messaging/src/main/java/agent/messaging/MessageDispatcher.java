package agent.messaging;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Intercom's central routing point for transports. It starts the configured
 * transports, attends every outgoing message through the Distributor and sends each on its
 * own DeliveryThread2, through the VMD slot of an agent in this VM or a transport.
 */
class MessageDispatcher extends Thread {

    /** transports keyed by protocol name, from runtime:network:protocols */
    private Hashtable services = new Hashtable(10, 0.7f);
    private Router router;
    private DefaultConversationList handler;
    private Directory directory;
    private AddressResolver table;
    /** outgoing messages, attended through the Distributor */
    private FIFO outbound;
    private Intercom intercom;

    MessageDispatcher(Intercom intercom) {
	this.intercom = intercom;
	this.router = intercom.getThreadTable();
	this.directory = intercom.getRegistry();
	this.handler = intercom.getDefaultConversations();
	this.table = intercom.getAgentTable();
	this.outbound = intercom.getDistributor().dispatch(null, null, null, 0,
								  false, true, 0, false, true);
	String key = "runtime:network:protocols:_";
	String name;
	TransportProtocol tp;
	// Protocols are read as _1, _2, … and the loop stops at the first index whose name is empty,
	// so the numbering must have no gaps.
	for (int i = 1; !(name = intercom.config(key + i + ":name")).equals(""); i++) {
	    try {
		// A class that cannot be loaded or instantiated is reported and skipped, and the remaining
		// protocols still start.
		tp = (TransportProtocol) Class.forName(name).newInstance();
	    } catch (Exception e) {
		intercom.stderr("MessageDispatcher unable to start " + name);
		continue;
	    }
	    tp.bind(intercom);
	    // Only the exact value "true" enables the fast track. Any other value gets a
	    // CollectorThread on handler.collected instead.
	    if (intercom.config(key + i + ":fasttrack").equals("true"))
		tp.express_enable(handler);
	    else
		new CollectorThread(intercom, tp, handler.collected);
	    if (!engage(tp, intercom.config(key + i + ":param")))
		System.out.println(name + " could not engage!");
	}
	if (intercom.config("runtime:network:vmd_enabled").equals("true"))
	    new VmdListener(intercom);
	// The thread starts from the constructor, so every field must be set before this call.
	start();
    }

    /** Stops the transports, the VMD listener and the outbound queue. */
    protected void shutdown() {
	for (Enumeration e = services.keys(); e.hasMoreElements(); ) {
	    String tag = (String) e.nextElement();
	    intercom.logger.log("Stopping " + tag);
	    disengage(tag);
	}
	directory.getVmd().clear();
	intercom.logger.log("Closing dispatcher outbound.");
	outbound.close_all();
	intercom.logger.log("Dispatcher outbound queue closed.");
    }

    /** Starts a transport and records its address under the agent's own name. */
    private synchronized boolean engage(TransportProtocol tp, String param) {
	String protocol;
	// A transport whose init fails or that gives no protocol name is never put into services.
	if (!tp.init(param) || (protocol = tp.protocol_name()) == null)
	    return false;
	services.put(protocol, tp);
	if (!tp.start_service())
	    return false;
	table.storeRecord(directory.getLocalFqan(), protocol, tp.address(), new Date());
	return true;
    }

    private synchronized void disengage(String protocol) {
	TransportProtocol tp = (TransportProtocol) services.get(protocol);
	// The protocol must be a key of services, because tp is used without a null check.
	table.removeRecord(directory.getLocalFqan(), protocol, tp.address());
	services.remove(protocol);
	tp.stop_service();
	tp.shutdown();
    }

    /** Sends a message to its receiver and records the outcome under its id. */
    protected void put(Message message) {
	String id = (String) message.get("reply-with");
	FQAN name = (FQAN) message.get("receiver");
	boolean sent = send(message, name, id);
	// The sent flag and the key are recorded whether or not the send succeeded.
	router.setFqanSent(id, name, sent);
	router.setFqanKey(id, name, id);
    }

    /**
     * Tries the common protocols of the receiver and this agent, each of its addresses in
     * turn; an address that fails is removed. Agents in this VM get the message through
     * their VMD slot.
     */
    private boolean send(Message message, FQAN name, String id) {
	String result = null;
	String protocol = null;
	MessageSlot slot = VmdClient.lookup(name);
	if (slot == null) {
	    Vector protocols = table.getRecords(name, true);
	    Vector own = table.getRecords(directory.getLocalFqan());
	    // A null result means no address has taken the message yet, so the first success ends both
	    // loops.
	    for (int i = 0; result == null && i < protocols.size(); i++) {
		protocol = (String) protocols.elementAt(i);
		TransportProtocol service = (TransportProtocol) services.get(protocol);
		// Only protocols that have a transport here and also appear among this agent's own records
		// are tried.
		if (service == null || !own.contains(protocol))
		    continue;
		RecordCursor cursor = table.openRecords(name, protocol, true);
		ContactRecord record;
		while (result == null && (record = cursor.next()) != null) {
		    if (!record.isValid())
			continue;
		    intercom.debugLog("dir", "Sending " + message + " to address: " + record.getAddress());
		    result = service.send_message(outtake(message), record.getAddress());
		    intercom.debugLog("dir", "Result of send is: " + result);
		    // A null result removes the failing address. A non-empty result is stored as a new
		    // record for the receiver. An empty result is a success with nothing to store.
		    if (result == null)
			record.remove();
		    else if (!result.equals(""))
			table.storeRecord(name, protocol, result, new Date(), true);
		}
	    }
	} else {
	    // In-VM delivery reports "" on success, so it stores no address.
	    result = slot.put(outtake(message)) ? "" : null;
	    protocol = "vmd";
	}
	// Alias, time and protocol are recorded only for a successful send.
	if (result != null) {
	    router.setFqanAlias(id, name, name);
	    router.setFqanTime(id, name, intercom.timestamp());
	    router.setFqanProtocol(id, name, protocol);
	}
	return result != null;
    }

    /** A copy whose in-reply-to is given back as the id the peer sent it under. */
    private Message outtake(Message message) {
	// Every attempt sends its own clone, so the caller's message is never changed.
	Message copy = (Message) message.clone();
	String rid = (String) copy.get("in-reply-to");
	// An in-reply-to with no known sender id is kept as it is.
	String peerId = (rid == null) ? null : router.getSender(rid);
	if (peerId != null)
	    copy.put("in-reply-to", peerId);
	return copy;
    }

    public void run() {
	Message message;
	// Each dequeued message gets its own delivery thread. The loop ends only when dequeue returns
	// null.
	while ((message = (Message) outbound.dequeue()) != null)
	    new DeliveryThread2(intercom, message);
	intercom.logger.log("MessageDispatcher has shut down.");
    }

    /** Sends a message without queueing it. */
    protected void deliver(Message message) {
	new DeliveryThread2(intercom, message);
    }
}
