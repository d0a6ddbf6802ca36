package J3;

import agent.messaging.Message;
import agent.messaging.Semaphore;

/** Message depot locator data structure.
 * Provides a semaphore mediated method for
 * handing a message over within the VMD. */

class VMDLatch {
    private Intercom
        intercom = null;

    private Semaphore
        mutex = new Semaphore(1, 1),

        messageReady = new Semaphore(0, 1),

        resultReady = new Semaphore(0, 1);

    private Message
        message = null;

    private boolean
        result = true;

    //************************************************************************

    VMDLatch (

        Intercom
            _intercom)
    {
        intercom = _intercom;
    }

    //************************************************************************

    /** Puts a message in a message depot. Waits until message
     * is received to return, returning a boolean specifying
     * a post failure or success. If the given Message is
     * null, the method interprets this as a signal to the
     * VMDListener to shutdown. */

    protected boolean
        put (

        Message
            msg)
    {
        boolean
            res = false;

        // The mutex lets only one put run at a time, so a single message and its result are in
        // flight at once.
        mutex.P();

        // For the null shutdown signal the result is posted here, so the resultReady.P() below
        // takes this permit and put returns false without waiting on get.
        if (msg == null) {
            result = false;
            resultReady.V();
            message =null;
        }

        message = msg;
        messageReady.V();

        // Blocks until get posts the result for this message.
        resultReady.P();

        // The result is read before the mutex is released, so the next put cannot overwrite it
        // first.
        res = result;
        mutex.V();

        return res;
    }

    //************************************************************************

    /** Retrieves a message from a message depot, waiting
     * until one has been put. */

    protected
        Message get()
    {
        messageReady.P();
        Message
            msg = message;

        // The shutdown signal (null) has already posted its own result.
        if (msg != null) {
            result = true;
            resultReady.V();
        }
        return msg;
    }

    //************************************************************************

    /** Puts a null message, signalling the VMDListener
     * to shut down. */

    protected void
        open()
    {
        put(null);
    }

    //************************************************************************

}
