package agent.messaging;

/** MessageEnvelope *//**
 * A message envelope contains state about a message. This message
 * state is used for controlling the delivery of the message.
 * Envelopes are returned to their pool through recyc().
 */
class  MessageEnvelope {
     /** message *//**
     * The message.
     */
     protected Message message;

    /** reply *//**
     * The reply message, if any.
     */
     protected Message reply;

    /** receiving *//**
     * True when the envelope carries no message, i.e. it is a
     * request to receive.
     */
     protected boolean receiving;

    /** delete *//**
     * The delete flag of the request.
     */
     protected boolean delete;

    /** write *//**
     * The write flag of the request.
     */
     protected boolean write;

    /** deliveryCount *//**
     * The number of times this message has been delivered.
     */
     protected int deliveryCount;

    /** deliveryBound *//**
     * The upper bound on deliveries of this message.
     */
     protected int deliveryBound;

    /** mailbox *//**
     * The mailbox; only kept for receiving envelopes.
     */
     protected FIFO mailbox;

    /** priority *//**
     * This is a priority level. 
     */
     protected int priority;

    protected MessageEnvelope setup(Message jmessage,
				 Message jreply,
				 int jpriority, 
				 boolean jdelete,
				 boolean jwrite,
				 int jdeliveryBound,
				 FIFO jmbox) {
      message = jmessage;
      reply = jreply;
      receiving = (jmessage == null);    
      write = jwrite;
      deliveryCount = 0;
      delete = jdelete;
      deliveryBound = jdeliveryBound;
      priority = jpriority;
      if (receiving) mailbox = jmbox; else mailbox = null;
      return this;
    }

    public void print() {
        System.out.println ("BRACKET ***************************");
        System.out.println ("message:        "+message);
        System.out.println (""+reply);
        System.out.println ("receiving:      "+receiving);
        System.out.println ("delete:         "+delete);
        System.out.println ("write:          "+write);
        System.out.println ("delivery count: "+deliveryCount);
        System.out.println ("delivery bound: "+deliveryBound);
        System.out.println ("mbox:           "+mailbox);
        System.out.println ("priority:       "+priority);
        System.out.println ("***********************************");
    }

    MessageEnvelope(MessagePool jpool) {
      pool = jpool;
    }

    public void init() {
      message = null;
      reply = null;
      receiving = true;
      delete = true;
      write = true;
      deliveryCount = 0;
      deliveryBound = 1;
      mailbox = null;
      priority = 0;
    }

    public void recyc() {
        pool.recycle (this);
    }

  private MessagePool pool;

}
