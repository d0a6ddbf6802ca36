package agent.messaging;

import java.util.Date;
import java.util.Hashtable;

/*
 * Maintains the bindings between message threads for a single process
 */

class Router {
    /*
     * ======================================================
     * METHODS
     */






    /* Set the "done" flag of the thread in "id"
     * @param id
     *        String specifier for peer in the conversation.
     */

    void          setDone(String id, boolean option) {
        // An unknown id is ignored without error, as in every setter here.
        SessionEntry entry;

        if( (entry=getEntry(id)) == null )
            return;
        
        entry.done = option;

    } /* void  setDone(String, boolean) */


    



    /* Obtain source specifier for the thread in "id" */

    String        getSender(String id) {
        SessionEntry entry;

        if( (entry=getEntry(id)) == null )
            return(null);
        
        return(entry.sender);

    } /* String getSender(String) */






    /* Assign the source specifier for the thread in "id"
     * @param sender
     *        The text form of the source specifier
     *
     * @param id
     *        String specifier for peer in the conversation.
     */

    void          setSender(String id, String sender) {
        SessionEntry entry;

        if( (entry=getEntry(id)) == null )
            return;
        
        entry.sender = sender;

    } /* void setSender(String, String) */






    /* Obtain the direction, "SEND" or "RECV", of the message in "id" */

    String        getDirection(String id) {
        SessionEntry entry;

        if( (entry=getEntry(id)) == null )
            return(null);

        return(entry.direction);

    } /* String getDirection(String) */






    /* Assign the direction of the message in "id" */

    void          setDirection(String id, String direction) {
        SessionEntry entry;
        if( (entry=getEntry(id)) == null )
            return;
        
        entry.direction = direction;

    } /* void setDirection(String, String) */






    /* Obtain worker reference for the thread in "id"
     * @param id
     *        String specifier for peer in the conversation.
     */

    Task      getWorker(String id) {
        // Falls back to the workers bound by setFqanKey, so a Record key also resolves to the
        // worker of its session.
        SessionEntry entry;

        if( (entry=getEntry(id)) != null )
            return(entry.worker);

            return((Task)extras.get(id));

    } /* Task getWorker(String) */






    /* Assign the worker reference for the thread in "id"
     * @param worker
     *        The worker thread of the session.
     *
     * @param id
     *        String specifier for peer in the conversation.
     */

    void          setWorker(String id, Task worker) {
        SessionEntry entry;

        if( (entry=getEntry(id)) == null )
            return;
        
        entry.worker = worker;

    } /* void setWorker(String, Task) */





    void          setFqanProtocol(String id, FQAN fqan, String protocol) {
        Record entry;

        if( (entry=getFqanEntry(id, fqan)) == null )
            return;

        entry.protocol = protocol;
    }


                



    void          setFqanTime(String id, FQAN fqan, Date time) {
        Record entry;

        if( (entry=getFqanEntry(id, fqan)) == null )
            return;

        entry.date = time;
    }


                



    /**
     * The key is stored on the Record, then bound in extras to the session's current worker.
     * Without a worker yet, the key is recorded but getWorker(key) finds nothing.
     */
    void          setFqanKey(String id, FQAN fqan, String key) {
        Record entry;
        Task worker;

        if( (entry=getFqanEntry(id, fqan)) != null )
            entry.key = key;

        // The binding is taken at call time: a worker set later is not bound to this key.
        if( (worker = getEntry(id).worker) != null )
            extras.put(key, worker);
    }


                



    void          setFqanAlias(String id, FQAN fqan, FQAN alias) {
        Record entry;

        if( (entry=getFqanEntry(id, fqan)) == null )
            return;

        entry.alias = alias;
    }


                



    void          setFqanSent(String id, FQAN fqan, boolean sent) {
        Record entry;

        if( (entry=getFqanEntry(id, fqan)) == null )
            return;

        entry.sent = sent;
    }


                




              
    /* Construct a unique identifier for a thread stored on this host
     * @param tag
     *        The component specifier to be included as part of the return value.
    */

    synchronized  String createMessageId(String tag) {
        // The counter starts at -1, so the first id offered for tag "x" is "kmsg_id:0:x:". Being
        // synchronized, two callers never share a counter value.
        tag  = "kmsg_id:"+(++counter)+":"+tag+":";

        // The session entry is created here, so every getter and setter works only on ids made by
        // this method.
        return(entries.checkin(tag, new SessionEntry()));

    } /* synchronized String createMessageId(String) */

                



              
    /* Generate a unique message identifier with an empty tag */

    String        nextMessageId() {
        return(createMessageId(""));

    } /* String nextMessageId() */

                



              
    /* Signal that the message of the specified session has been delivered */

    public  void  signal_delivery(String id) {
        SessionEntry entry;

        if( (entry=getEntry(id)) == null )
            return;

        // The semaphore has a maximum of 1, so several signals before a wait release only one
        // await_delivery.
        entry.deliverySignal.V();
    }


                



              
    /* Wait until the message of the specified session has been delivered */

    public  void  await_delivery(String id) {
        SessionEntry entry;

        if( (entry=getEntry(id)) == null )
            return;

        // Blocks until the next signal_delivery. An unknown id returns at once without waiting.
        entry.deliverySignal.P();
    }


                






              
    /* Support methods */

              
              
    /* Return the entry, if any, assigned for the specified session key
     *
     * @param id
     *        The unique text key identifying the session's peer
    */

    SessionEntry  getEntry(String id) {
        return((SessionEntry)entries.lookup(id));

    } /* SessionEntry getEntry(String) */






    /* Return the entry for the specified FQAN within the session,
     * creating it if absent (null if the session is unknown). */

    Record        getFqanEntry(String id, FQAN fqan) {
        Record frame;
        SessionEntry entry;

        frame = null;

        if( (entry=getEntry(id)) == null )
            return(null);

        // Records are keyed by the FQAN's text, so two FQAN objects with equal text share one
        // Record.
        if( (frame=(Record)entry.fqanEntries.get(fqan.toString())) == null )
            entry.fqanEntries.put(fqan.toString(), frame=new Record());

        return(frame);
    }


                




    /*
     * ======================================================
     * DEFINITIONS
     */

    protected Router() {
        entries      = new Namespace("jackal");
        extras       = new Hashtable(2,2.0f);
        // Starts below zero so the pre-increment in createMessageId makes the first id number 0.
        counter      = -1;
    }




    // Workers bound to the keys of FQAN entries
    private Hashtable     extras;
    private Namespace     entries;

    // Counter used for message id generation
    private int    counter;

} /* class Router */
