/*
 * Keeps a free list of message envelopes for reuse. acquire hands out the oldest free envelope, or
 * a new one, after calling init; recycle returns one to the list unless recycling is off. The
 * runtime:rom_enabled setting turns recycling off only when it is exactly "false".
 */
package agent.messaging;

class MessagePool {

    boolean recycling = true;
    MessageVector available;
    /**
     * reused counts hits on the free list; requests counts every acquire call.
     */
    int reused;
    int requests;
    Intercom intercom;

    protected synchronized void recycle (MessageEnvelope envelope)
    {
        try {
            if (!recycling)
                return;
            available.addElement (envelope);
        } catch (PassThroughException impl) {
            throw impl;
        }
    }

    protected void disableRecycling ()
    {
        
        recycling = false;
    }

    protected void enableRecycling ()
    {
        
        recycling = true;
    }

    /**
     * Synchronized with recycle because both work on the shared free list.
     */
    protected synchronized MessageEnvelope acquire ()
    {
        try {
            MessageEnvelope envelope = null;
            requests++;
            if (available.size () > 0) {
                envelope = (MessageEnvelope) available.elementAt (0);
                available.removeElementAt (0);
                reused++;
            } else {
                envelope = new MessageEnvelope (this);
            }
            envelope.init ();
            return (envelope);
        } catch (PassThroughException impl) {
            throw impl;
        }
    }

    protected MessagePool(Intercom intercom)
    {
        
        available = new MessageVector ();
        requests = 0;
        reused = 0;
        this.intercom = intercom;
        String config = this.intercom.config ("runtime:rom_enabled");
        if (config == null)
            recycling = true;
        else if (config.equals ("false"))
            recycling = false;
        else if (config.equals ("true"))
            recycling = true;
        else
            recycling = true;
    }
}
