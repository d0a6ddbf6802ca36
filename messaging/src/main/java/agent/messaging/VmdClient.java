package agent.messaging;

import java.util.Hashtable;

/**
 * The virtual message depot: maps the names of agents in this VM to the MessageSlot their
 * VmdListener takes messages from, so that they are delivered without a socket.
 */
class VmdClient {

    /** slots keyed by agent name */
    private static Hashtable slots = new Hashtable();

    /** the Intercom used for newly created slots */
    private static Intercom intercom = null;

    static void attach(Intercom i) {
	// Static: the last attach decides the Intercom for every slot created afterwards.
	intercom = i;
    }

    /** Creates a slot for the name and returns it. */
    static MessageSlot start(FQAN name) {
	// Always makes a new slot, replacing any slot already bound to the name.
	return addAddress(name, null);
    }

    /** Binds the name to the slot, creating one if the slot is null. */
    static MessageSlot addAddress(FQAN name, MessageSlot slot) {
	if (slot == null)
	    slot = new MessageSlot(intercom);
	// Keyed by the name's text. A second bind of the same name replaces the first.
	slots.put(name.toString(), slot);
	return slot;
    }

    /** Returns the slot of a name in this VM, or null. */
    static MessageSlot lookup(FQAN name) {
	return (MessageSlot) slots.get(name.toString());
    }
}
