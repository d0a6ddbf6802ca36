/*
 * Matches outgoing messages against receive requests in a single thread. dispatch and queueMessage
 * wrap work in pooled envelopes and put them on one FIFO. run takes each envelope in order,
 * pairing a request with messages already held in pending, or a message with requests waiting. It
 * delivers copies without routing keys into the request's mailbox. Routing keys added to each
 * message let templates select by reply id, conversation, thread or direction. close stops new
 * requests, refuses new messages and closes the FIFO, after which run closes every waiting
 * mailbox.
 */
package agent.messaging;

class Distributor
    extends Thread {

    FIFO queue;
    /**
     * Messages kept after delivery so that later requests can still match them.
     */
    PriorityQueue pending;
    /**
     * Open receive requests, ordered by priority, whose mailboxes are still being filled.
     */
    PriorityQueue waiting;
    MessagePool pool;
    Router router;
    /**
     * drained makes queueMessage refuse messages, and closing makes dispatch refuse requests;
     * drained is only set once closing is.
     */
    boolean drained;
    boolean closing;
    Intercom intercom;

    /**
     * Copies reply-with into 0000sid and in-reply-to, if present, into 0000rid. It also tags the
     * conversation, thread and direction derived from reply-with, so dispatch templates can match
     * them. The envelope takes the message with priority 0, delete and write set, a bound of 1 and
     * no mailbox. Returns false without queuing once drained.
     */
    protected boolean queueMessage (Message msg)
    {
        try {
            if (drained)
                return (false);
            MessageEnvelope message = null;
            String m1 = (String) msg.get ("reply-with");
            msg.put ("0000sid", m1);
            m1 = (String) msg.get ("in-reply-to");
            if (m1 != null)
                msg.put ("0000rid", m1);
            m1 = (String) msg.get ("reply-with");
            msg.put ("0000cid", intercom.getConversationId (m1));
            msg.put ("0000tid", intercom.getThreadId (m1));
            msg.put ("0000dir", router.getDirection (m1));
            message = pool.acquire ();
            message.setup (msg, null, 0, true, true, 1, null);
            queue.enqueue (message);
            return true;
        } catch (PassThroughException impl) {
            throw impl;
        }
    }

    public void run ()
    {
        try {
            MessageEnvelope message = null;
            while (true) {
                if ((message =
                    (MessageEnvelope) queue.dequeue ()) ==
                           null)
                    break;
                // A request first takes what pending already holds; one left open goes into
                // waiting at its own priority.
                if (message.receiving) {
                    if (matchReply (message))
                        waiting.insert (message.priority,
                                        message);
                    continue;
                }
                // A message is kept in pending only if no deleting receiver took it and its write
                // right was not claimed.
                if (forwardMessage (message))
                    pending.add (message);
            }
            intercom.
                logger.log ("Distributor is freeing dependents.");
            // Each mailbox still waiting is closed at the source, since no further message can
            // reach it.
            waiting.reset ();
            // current() must step on each call, because these loops have no other advance.
            while ((message =
                (MessageEnvelope) waiting.current ()) !=
                   null)
                message.mailbox.close_source ();
        } catch (PassThroughException impl) {
            throw impl;
        }
        intercom.
            logger.log ("Distributor has shut down.");
    }

    /**
     * Offers a message to each matching waiting request in order. A write request needs the
     * message's write right and takes it, so at most one write receiver gets a given message.
     * Example: with waiting requests A (plain), B (write) and C (write), A and B get copies, C is
     * skipped and the result is false. A failed enqueue sets the count to the bound, which closes
     * that request. Returns true only when the message survives with its write right, telling run
     * to keep it in pending.
     */
    private boolean forwardMessage (MessageEnvelope message)
    {
        try {
            MessageEnvelope temp = null;
            boolean acceptWr = true;
            waiting.reset ();
            while ((temp =
                (MessageEnvelope) waiting.current ()) !=
                   null) {
                if (temp.reply.equals (message.message)) {
                    if (temp.write) {
                        if (!message.write)
                            continue;
                        message.write = false;
                    }
                    if ((temp.
                        mailbox.enqueue (stripRouting (message.message)))) {
                        temp.deliveryCount++;
                    } else {
                        temp.deliveryCount = temp.deliveryBound;
                    }
                    // A deleting receiver takes the message; either kind is closed at its bound.
                    boolean deleting = temp.delete;
                    // temp.delete was read first because temp is recycled here once it reaches its
                    // bound.
                    if (temp.deliveryBound == temp.deliveryCount) {
                        waiting.removeCurrent ();
                        temp.mailbox.close_source ();
                        temp.recyc ();
                        temp = null;
                    }
                    if (deleting) {
                        acceptWr = false;
                        message.recyc ();
                        message = null;
                        break;
                    }
                }
            }
            if (message == null)
                return false;
            if (!message.write)
                acceptWr = false;
            return (acceptWr);
        } catch (PassThroughException impl) {
            throw impl;
        }
    }

    /**
     * Receivers get a clone without the five routing keys; the original keeps them for further
     * matching in pending.
     */
    private Message stripRouting (Message msg)
    {
        try {
            Message newMsg = (Message)msg.clone ();
            if (newMsg.containsKey ("0000dir"))
                newMsg.remove ("0000dir");
            if (newMsg.containsKey ("0000rid"))
                newMsg.remove ("0000rid");
            if (newMsg.containsKey ("0000tid"))
                newMsg.remove ("0000tid");
            if (newMsg.containsKey ("0000cid"))
                newMsg.remove ("0000cid");
            if (newMsg.containsKey ("0000sid"))
                newMsg.remove ("0000sid");
            return (newMsg);
        } catch (PassThroughException impl) {
            throw impl;
        }
    }

    /**
     * Mirrors forwardMessage for a new request. Each matching pending message is copied into the
     * request's mailbox, a write request claims only messages still holding their write right, and
     * a deleting request removes and recycles what it takes. Returns false once the bound is
     * reached, after closing the mailbox and recycling the request; true means the request must
     * still wait.
     */
    private boolean matchReply (MessageEnvelope message)
    {
        try {
            pending.reset ();
            MessageEnvelope temp = null;
            while ((temp =
                (MessageEnvelope) pending.current ()) !=
                   null) {
                if (!message.reply.equals (temp.message))
                    continue;
                if (message.write) {
                    if (!temp.write)
                        continue;
                    temp.write = false;
                }
                // Counts before the enqueue; a failed enqueue forces the bound, so the check below
                // closes the request.
                message.deliveryCount++;
                if (!(message.
                    mailbox.enqueue (stripRouting (temp.message))))
                    message.deliveryCount = message.deliveryBound;
                if (message.delete) {
                    pending.removeCurrent ();
                    temp.recyc ();
                    temp = null;
                }
                if (message.deliveryCount == message.deliveryBound) {
                    message.mailbox.close_source ();
                    message.recyc ();
                    message = null;
                    return (false);
                }
            }
            return (true);
        } catch (PassThroughException impl) {
            throw impl;
        }
    }

    /**
     * Registers a receive request and optionally sends a message. Priority picks the template key:
     * after 4 is subtracted from values over 4, 1 matches replyWith's reply id, 2 its conversation
     * id and 3 its thread id, while 4 adds none. For example, priority 6 becomes 2, so only
     * messages in replyWith's conversation match, while the envelope keeps 6 for ordering. The
     * direction key is set only when exactly one of sending and receiving is true. When closing,
     * the mailbox is closed and returned with nothing queued.
     */
    protected FIFO dispatch (Message message, String template, String replyWith,
                             int priority, boolean delete, boolean write,
                             int deliveryBound, boolean sending,
                             boolean receiving, FIFO mbx)
    {
        try {
            if (closing) {
                mbx.close_all ();
                return (mbx);
            }
            Message match = null;
            MessageEnvelope envelope = null;
            try {
                if (message != null) {
                    // A message without a receiver cannot be sent, so nothing is dispatched.
                    if ((message = intercom.prepareMessage (message)) == null)
                        throw new MessageX ("No receiver");
                    String m = (String) message.get ("reply-with");
                    // Without an explicit replyWith, the prepared message's own reply-with is
                    // matched.
                    if (replyWith == null)
                        replyWith = m;
                }
                int p = priority;
                if (p > 4)
                    p -= 4;
                if (template == null)
                    match = new Message ("()");
                else
                    match = new Message (template);
                match.subsumption_mode ();
                if (p == 1)
                    match.put ("0000rid", replyWith);
                else if (p == 2)
                    match.put ("0000cid", intercom.getConversationId (replyWith));
                else if (p == 3)
                    match.put ("0000tid", intercom.getThreadId (replyWith));
                if (sending && (!receiving))
                    match.put ("0000dir", "RECV");
                if (receiving && (!sending))
                    match.put ("0000dir", "SEND");
                envelope = pool.acquire ();
                envelope.setup (null, match, priority, delete, write,
                          deliveryBound, mbx);
                // The request is queued before the message goes out, so a reply arriving through
                // queueMessage on the same FIFO is processed after the request exists.
                queue.enqueue (envelope);
                if (message != null) {
                    intercom.dispatchMessage (message);
                    match = null;
                }
            } catch (MessageX x) {
                intercom.logException ("dis", x);
                // A MessageX comes before the envelope is queued, so the mailbox ends at once.
                mbx.close_all ();
            }
            return (mbx);
        } catch (PassThroughException impl) {
            throw impl;
        }
    }

    /**
     * Same as the full form, with a new mailbox.
     */
    protected FIFO dispatch (Message message, String template, String replyWith,
                             int priority, boolean delete, boolean write,
                             int deliveryBound, boolean sending,
                             boolean receiving)
    {
        try {
            return (dispatch (message, template, replyWith, priority, delete,
                              write, deliveryBound, sending, receiving,
                              new FIFO ()));
        } catch (PassThroughException impl) {
            throw impl;
        }
    }

    protected void stopAccepting ()
    {
        closing = true;
        intercom.
            logger.log ("Distributor is not longer accepting requests.");
    }

    /**
     * Takes effect only after stopAccepting, so messages are refused only once requests are.
     */
    private void markDrained ()
    {
        try {
            if (!closing)
                return;
            drained = true;
        } catch (PassThroughException impl) {
            throw impl;
        }
    }

    /**
     * Order: refuse requests, then messages, then close the FIFO's source so run's loop can end.
     */
    protected void close ()
    {
        try {
            stopAccepting ();
            markDrained ();
            queue.close_source ();
        } catch (PassThroughException impl) {
            throw impl;
        }
    }

    /**
     * The thread starts last, after the queues, router and pool it uses exist.
     */
    protected Distributor(Intercom intercom)
    {
        
        router = null;
        closing = false;
        drained = false;
        pool = null;
        this.intercom = intercom;
        pending = new PriorityQueue ();
        waiting = new PriorityQueue ();
        router = this.intercom.getThreadTable ();
        queue = new FIFO ();
        pool = new MessagePool (this.intercom);
        start ();
    }
}
