package J3;

import agent.messaging.FIFO;
import agent.messaging.FQAN;
import agent.messaging.Message;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Intercom's central message routing point. Switchboard
 * handles outgoing messages, and queues incoming messages for
 * DeliveryAgents. <br>
 * Incoming message processing is handled in its open Queue
 * <i>inbound</i>. Outgoing message processing is handled
 * via calls such as send_message(). */

class Switchboard extends
Thread {

    /** Hashtable of TransportProtocols, keyed by protocol name.
     * Populated from the runtime:network:protocols configuration
     * entries in the constructor. */

    private Hashtable
        services = new Hashtable (10, 0.7f);

    /** Holds state of Agent communications. Keyed by
     * reply-with keys. */

    private PostLog
        postLog;

    /** Handler passed to fast track enabled protocols. */

    private MessageHandler
        messageHandler;

    private Directory
        directory;

    /** Enables Iron Man delivery to aliases on failure. */

    private boolean
        iron_man_enabled = false;

    /** Inbound queue, opened through the Distributor.
     * When this queue is closed, the Switchboard
     * also stops.<br>
     * Inbound messages are dequeued in run(). */

    private FIFO
        inbound;

    private Distributor
        distributor;

    private WhitePages
        wp;

    /** Optional VMD listener thread. */

    private VMDListener
        VMDL = null;

    /** Master control application. */

    private Intercom
        intercom;

    //***********************************************************************************

    /** Constructor begins thread().
     * Processes configuration entries and starts up all defined
     * inbound services. */

    Switchboard (

        Intercom
            _intercom) {

        this.intercom = _intercom;
        this.postLog = intercom.get_PostLog();
        this.directory = intercom.get_Directory();
        this.messageHandler = intercom.get_MessageHandler();
        this.distributor = intercom.get_Distributor();
        // This is the queue run() drains; closing it in critical_stop() makes run() return.
        this.inbound =
            distributor.attend(null, null, null, 0,
                false, true, 0, false, true);

        this.wp = intercom.get_WhitePages();

        int
            i = 0;

        String
            key = new String("runtime:network:protocols:"),
            name = null,
            param = null;

        TransportProtocol
            tp = null;

		// Protocol entries are numbered from _1 upward, for example
		// runtime:network:protocols:_1:name, then _2:name. The first index with an empty name ends
		// the scan, so entries after a gap are never read.
		while (

            !(name = intercom.config(new StringBuffer()
            .append(key)
            .append("_")
            .append(++i)
            .append(":name")
            .toString())).equals(""))
        {
			// The param for the same index; i is not advanced again here.
			param = intercom.config(new StringBuffer()
            .append(key)
            .append("_")
            .append(i)
            .append(":param")
            .toString());

            try {
                // The name must be a loadable class with a no-arg constructor. Any failure is
                // logged and the loop moves on, since i was already advanced in the condition.
                tp = (TransportProtocol)Class.forName(name).newInstance();
            } catch (Exception e) {
                intercom.stderr(new StringBuffer()
                .append("Switchboard unable to start ")
                .append(name)
                .toString());
                continue;
            }

            tp.bind(intercom);

            // Only the exact string "true" enables fast track; anything else, including empty,
            // gets a CollectionThread instead.
            if (intercom.config(new StringBuffer()
            .append(key)
            .append("_")
            .append(i)
            .append(":fasttrack")
            .toString())
            .equals("true"))
            {
                tp.express_enable(messageHandler);
            } else {
                new CollectionThread(intercom, tp, messageHandler.collected);
            }

            // A failed engage is only printed; the remaining protocols are still set up.
            if (!engageTPService(tp, param)) {
                System.out.println(new StringBuffer()
                .append(name)
                .append(" could not engage!")
                .toString());
            }
		}

        if (intercom.config("runtime:network:vmd_enabled").equals("true")) {
            VMDL = new VMDListener(intercom);
        }

		// The thread starts only after every service and the optional VMD listener are in place.
		start();
	}

    //***********************************************************************************

    /** Stops services. */

    protected void critical_stop()
    {
        VMDLatch
            latch = null;

        String
            tag = null;

        // Services are stopped first, then the directory latch is opened, and the inbound queue is
        // closed last.
        Enumeration
            e = services.keys();

        while (e.hasMoreElements()) {
            tag = (String)e.nextElement();
            intercom.console.log(new StringBuffer()
            .append("Stopping ")
            .append(tag)
            .toString());
            disengageTPService(tag);
        }

        if ((latch = directory.get_latch()) != null) {
            latch.open();
        }

        intercom.console.log("Closing switchboard inbound.");
        // Closing the queue makes dequeue in run() return null, which ends the thread.
        inbound.close_all();
        intercom.console.log("Switchboard inbound queue closed.");
    }

    //***********************************************************************************

    /** Adds a TP to the services Hashtable, starts
     * its service, then records its address in the
     * WhitePages under the principal agent listing. */

    public synchronized boolean engageTPService (

        TransportProtocol
            protocol,

        String
            param)
    {

        // init must succeed before the name is read, since the name may depend on the config.
        if (!protocol.init(param)) return false;

        String
            protocol_name;

        if ((protocol_name = protocol.protocol_name()) == null) return false;

        // Stored under the name the protocol reports; unisend and disengageTPService look it up by
        // that key.
        services.put(protocol_name, protocol);

        if (!protocol.start_service()) return false;

        // The address is published only after start_service succeeds.
        wp.add_address(
        directory.get_principal_agent_listing(),
        protocol_name,
        protocol.address(),
        new Date());

        return true;
    }

    //***********************************************************************************

    /** Stops and removes a service from the Switchboard's services Hashtable. */

    public synchronized void disengageTPService (

        String
            protocol_name)
    {
        // protocol_name must be a key in services.
        TransportProtocol
            tp = (TransportProtocol)services.get(protocol_name);

        String
            address = tp.address();

        String
            protocol = tp.protocol_name();

        // The address is withdrawn from the WhitePages before the service is stopped and shut
        // down.
        wp.delete_named_address(
        directory.get_principal_agent_listing(),
        protocol,
        address);

        services.remove(protocol_name);

        tp.stop_service();
        tp.shutdown();
    }

    //***********************************************************************************

    /** Helper method for send_message() that is
     * used for "OK to send to anyone" situations. */

    protected void send_message (

        Message
            msg)
    {
        // A null protocol lets unisend use any protocol shared with the receiver.
        send_message(msg, null);
    }

    //***********************************************************************************

    /** Sends the given message to its receiver, using
     * the given protocol if it is non-null. */

    private void send_message (

        Message
            msg,

        String
            protocol)
    {
        Vector
            names = new Vector(5, 5);

        // The single receiver is wrapped so multisend handles both cases.
        names.addElement(msg.get("receiver"));

        multisend(
               msg,
            protocol,
            names);
    }

    //***********************************************************************************

    /** Sends a copy of given message to each FQAN in a
     * Vector of names, skipping names already tried.
     * If a send fails and Iron Man delivery is enabled,
     * the aliases of the name are tried as well.
     * The outcome and key of each send are recorded
     * in the PostLog. */

	private void multisend (

        Message
            msg,

        String
            protocol,

        Vector
            names)
    {
        int
            index = -1;

        String
            xkey,
            key = (String)msg.get("reply-with");

        boolean
            result;

        FQAN
            name;

        // Keyed by name string and passed to iron_man_send, so a name or alias is attempted at
        // most once per call. Duplicate names in the Vector are skipped.
        Hashtable
            tried = new Hashtable(10, 0.7f);

        while ((++index) < names.size()) {
            name = (FQAN)names.elementAt(index);
            if (tried.get(name.toString()) == null) {

                xkey = key;

                msg.put("reply-with", xkey);
                msg.put("reply-with", xkey);
                tried.put(name.toString(), xkey);
                // name is passed twice: once as the target and once as the name the PostLog
                // records are kept under.
                result =
                    unisend(
                        msg,
                        protocol,
                        name,
                        name,
                        key);
                if (result == false && iron_man_enabled) {
                    result =
                        iron_man_send(msg, protocol, name, tried, key);
                }
                // The outcome is logged under the original name, even when an alias took delivery.
                postLog.set_sent(key, name, result);
                postLog.set_key(key, name, xkey);
            }
        }
	}

    //***********************************************************************************

    /** Searches aliases of pAgent for valid addresses;
     * farms actual transmission out to shotgun_send(). */

    private boolean iron_man_send (

        Message
            msg,

        String
            protocol,

        FQAN
            name,

        Hashtable
            tried,

        String
            key)
    {
        // The aliases come from the Directory for the name that failed.
        Vector
            names = directory.get_aliases(name);

        return
            shotgun_send(
                        msg,
                    protocol,
                    names,
                    name,
                    tried,
                    key) ? true :

            shotgun_send(
                        msg,
                    protocol,
                    names,
                    name,
                    tried,
                    key) ? true : false;
    }

    //***********************************************************************************

    /** Sends the given message to the first untried FQAN in a
     * Vector of names that accepts it. Returns true on success. */

    private boolean shotgun_send (

        Message
            msg,

        String
            protocol,

        Vector
            names,

        FQAN
            _name,

        Hashtable
            tried,

        String
            key)
    {

        FQAN
            name;

        int
            index = -1;

        while ((++index) < names.size()) {
            name = (FQAN)names.elementAt(index);
            if (tried.get(name.toString()) == null) {
                // Marked as tried before sending, so a failing alias is not attempted again.
                tried.put(name.toString(), key);

                if (unisend(
                        msg,
                        protocol,
                        name,
                        _name,
                        key) == true)
                {
                    // Stops at the first alias that accepts the message.
                    return true;
                }
            }
        }
        return false;
    }

    //***********************************************************************************

    /** Sends a copy of given message to a valid address
     * for the given pAgent. If <i>reqd_protocol</i> is non-null,
     * method will use <i>reqd_protocol</i> and NOT attempt
     * any others if message send does not succeed. Otherwise
     * method will seek out other protocols for a match.
     * Agents registered in the VMD are delivered to through
     * their VMDLatch. */

    protected boolean unisend (

        Message
            msg,

        String
            reqd_protocol,

        FQAN
            name,

        FQAN
            _name,

        String
            key)
    {
        String
            result = null,
            protocol = null;

        Vector
            protocols = null,
            my_protocols = null,
            common_protocols = null,
            final_protocols = null;

        AddressEnum
            addressEnum = null;

        Address
            address = null;

        TransportProtocol
            service = null;

        VMDLatch
            latch = null;

        // A VMD latch takes precedence: resident agents never go over a network protocol.
        if ((latch = VMD.lookup(name)) == null) {

            protocols = wp.lookup_protocols(name);
            my_protocols = wp.lookup_protocols();
            // Only protocols listed both for the receiver and for this node are candidates.
            common_protocols = VIntersect(protocols, my_protocols);

            // A required protocol gives a list of one entry, or none if it is not shared.
            if (reqd_protocol != null) {
                final_protocols = new Vector(1);
                if (common_protocols.contains(reqd_protocol)) {
                    final_protocols.addElement(reqd_protocol);
                }
            } else {
                final_protocols = common_protocols;
            }

            // No usable protocol means failure without any send attempt.
            if (final_protocols.isEmpty()) return false;

            int
                size = final_protocols.size(),
                index = -1;

            // Iterate through Vector of discovered protocol String(s).

            while ((++index) < size) {
                protocol = (String)final_protocols.elementAt(index);
                service = (TransportProtocol)services.get(protocol);
                addressEnum = wp.lookup_addressEnum(name, protocol);
                address = addressEnum.next();

                // Protocols with no engaged service here are skipped.
                if (service == null) {
                    continue;
                }

                // Iterate through possible addresses for a given TransportService.

                while (address != null) {

                    // Invalid addresses are passed over. Failed ones are invalidated below, so
                    // later sends skip them too.
                    if (address.valid()) {

                        intercom.debug("dir",new StringBuffer()
                        .append("Unisend sending ")
                        .append(msg)
                        .append(" to address: ")
                        .append(address.getAddress())
                        .toString());

                        // outtake sends a converted clone, so msg stays unchanged for the next
                        // attempt.
                        result =
                            service.send_message(
                                outtake(msg),
                                address.getAddress());

                        intercom.debug("dir",new StringBuffer()
                        .append("Result of send is: ")
                        .append(result)
                        .toString());

                        // A non-null result means success and ends the address loop.
                        if (result != null) {

                            if (result != "") {
                                // The returned string is recorded as an address of name for this
                                // protocol.
                                wp.add_address(name, protocol, result, true);
                            }
                            break;
                        } else {
                            // Don't try this address again.
                            address.invalidate();
                        }
                    }
                    address = addressEnum.next();
                }

                // The first protocol that succeeds ends the search.
                if (result != null) break;
            }
        } else {

            // VMD delivery converts msg in place rather than cloning it. Success maps to "" so the
            // PostLog updates below run, with "vmd" recorded as the protocol.
            result = latch.put(outtake_lite(msg)) ? "" : null;
            protocol = "vmd";
        }

        if (result != null) {

            // Records are keyed by key and the original name; the alias notes which name actually
            // received the message.
            postLog.set_alias(key, _name, name);
            postLog.set_send_timestamp(key, _name, intercom.timestamp());

            postLog.set_protocol(key, _name, protocol);
        }

        return result != null;
    }

    //***********************************************************************************

    /** Converts the in-reply-to entry in the message
     * envelope into its external format, modifying the
     * given message in place. */

    private Message outtake_lite (

        Message
            message)
    {
        String
            rid = (String)message.get("in-reply-to"),

        emid = null;

	    // Messages with no in-reply-to, or none known to the PostLog, pass through unchanged.
	    if (rid != null) {
            emid = postLog.get_emid(rid);
            if (emid != null) {
                message.put("in-reply-to", emid);
            }
        }

        return message;
    }

    //***********************************************************************************

    /** Converts the in-reply-to entry in the message
     * envelope into its external format, using a message
     * clone. */

    private Message outtake (

        Message
            message)
    {
        // Working on a clone keeps the caller's internal in-reply-to, so every retry converts from
        // the same original.
        Message
            msg = (Message)message.clone();

        String
            rid = (String)msg.get("in-reply-to"),

        emid = null;

	    if (rid != null) {
            emid = postLog.get_emid(rid);
            if (emid != null) {
                msg.put("in-reply-to", emid);
            }
        }

        return msg;
    }

    //***********************************************************************************

    /** Returns intersection of two Vectors. Elements from Vector <i>a</i>
     * are added if they are in Vector <i>b</i>. */

    private Vector VIntersect (

        Vector
            a,

        Vector
            b)
    {
        Vector
            v = new Vector(a.size());

        String
            key;

        int
            index = -1;

        while ((++index) < a.size()) {
            // Keeps a's order and drops repeats; all elements must be Strings. Example: a=[tcp,
            // udp, tcp] and b=[tcp] give [tcp].
            if (b.contains(key = (String)a.elementAt(index))) {
                if (!v.contains(key)) {
                    v.addElement(a.elementAt(index));
                }
            }
        }

        v.trimToSize();
        return v;
    }

    //***********************************************************************************
    //***********************************************************************************
    //***********************************************************************************

    public void
        run ()
    {
        Message
            msg;

        // Dequeues each incoming message and loads it
        // into a new DeliveryAgent until the inbound
        // queue is closed.

        while (true) {
            msg = (Message)inbound.dequeue();
            // Null means the inbound queue was closed by critical_stop().
            if (msg == null) {
                intercom.console.log("Switchboard has shut down.");
                return;
            }
            // Each message gets its own DeliveryAgent, so run() returns to the queue at once.
            new DeliveryAgent(intercom, msg);
        }
    }

    //***********************************************************************************

    /** Inbound message processing without queueing. */

    protected void deliver_direct (

        Message
            msg)
    {
        // Same handling as run(), but bypassing the inbound queue.
        new DeliveryAgent(intercom, msg);
    }

    //***********************************************************************************
    //***********************************************************************************
    //***********************************************************************************

}
