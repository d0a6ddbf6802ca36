package J3;

import agent.messaging.FQAN;

import java.util.Hashtable;

/** Virtual Message Depot; handles (-fast-) delivery
 * of J3Comm messages to pAgents resident in the same
 * virtual machine.
 *
 * Latches may optionally be attached to a pAgent in
 * the hopes that the delivery time overhead will
 * be reduced.
 *
 * VMD lookup is performed in <i>unisend()</i>. */

class VMD {

    /** Maps pAgent basenames to VMDLatches. */

    private static Hashtable
        registry = new Hashtable();

    /**
     * Latches created before set_intercom is called receive null.
     */
    private static Intercom
        intercom = null;

    //***********************************************************************************
    //***********************************************************************************
    //***********************************************************************************

    /** Sets the Intercom used for newly created VMDLatches. */

    protected static void
        set_intercom(

        Intercom
            _intercom)
    {
        intercom = _intercom;
    }

    //***********************************************************************************

    /** Registers a new VMDLatch associated with a pAgent
     * basename and returns it. */

    protected static VMDLatch
        register(

        FQAN
            name)
    {
        return register(name, null);
    }

    //***********************************************************************************

    /** Associates a given VMDLatch with a pAgent basename.
     * If the given VMDLatch is null, a new VMDLatch is
     * created. Returns the associated VMDLatch. */

    protected static VMDLatch
        register(

        FQAN
            name,

        VMDLatch
            _latch)
    {
        VMDLatch
            latch = _latch == null ? new VMDLatch(intercom) : _latch;

        // Keyed by name string; registering a name again replaces its earlier latch.
        registry.put(name.toString(), latch);

        return latch;
    }

    //***********************************************************************************

    /** Removes basename from Hashtable registry along
     * with its associated VMDLatch, if it exists. */

    protected static void
        unregister(

        FQAN
            name)
    {
        // Removing a name that is not registered does nothing.
        registry.remove(name.toString());
    }

    //***********************************************************************************

    /** Returns VMDLatch for a pAgent basename, or null. */

    protected static VMDLatch
        lookup(

        FQAN
            name)
    {
        // Null means the agent is not resident here, so unisend falls back to network protocols.
        return (VMDLatch)registry.get(name.toString());
    }

    //***********************************************************************************
    //***********************************************************************************
    //***********************************************************************************

}
