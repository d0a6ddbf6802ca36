package agent.messaging;

/** MessageSlot *//**
 * A single-item slot: put blocks until the message has been taken.
 * Putting null clears the slot.
 */
class MessageSlot {
    private boolean full;
    private Message message;
    private Intercom intercom = null;
    protected void clear() {
	put( null );
    }

    protected Message take() {
      filled.P();
      Message m = message;
      // Clearing (null) has already posted its own result.
      if (m != null) {
          full = true;
          emptied.V();
      }
      return m;
    }

    protected boolean put( Message m ) {
      mutex.P();
      if (m == null) {
          full = false;
          emptied.V();
	  message = null;
      }
      message = m;
      filled.V();
      emptied.P();
      boolean run = full;
      mutex.V();
      return run;
    }

  private Semaphore mutex;
  private Semaphore filled;
  private Semaphore emptied;
  MessageSlot( Intercom intercom ) {
    mutex = new Semaphore( 1, 1 );
    filled = new Semaphore( 0, 1 );
    emptied = new Semaphore( 0, 1 );
    message = null;
    full = true;
    this.intercom = intercom;
  }
}
