package agent.messaging;

import java.util.Hashtable;

/*
 * The parent object to one of the peers in the thread of conversation 
 * arranged and executed by the router utility class
 */

class SessionEntry {
    /*
     * ======================================================
     * METHODS
     */





    /* Constructor
     */ 

    SessionEntry() {
        done             = false;
        worker           = null;
        direction        = null;
        sender           = null;
        // Starts empty with a maximum of 1: await_delivery blocks until the first signal, and
        // repeated signals count once.
        deliverySignal   = new Semaphore(0, 1);

    } /* SessionEntry() */

    



    /*
     * ======================================================
     * DEFINITIONS
     */

    Semaphore                  deliverySignal;
    String                     sender,
                               direction;
    Task                       worker;
    boolean                    done;
    /**
     * Records of this session keyed by FQAN text, filled lazily by Router.getFqanEntry.
     */
    Hashtable                  fqanEntries = new Hashtable(2, 2.0f);

} /* class SessionEntry */
