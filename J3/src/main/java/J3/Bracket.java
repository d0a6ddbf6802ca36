/*
 * Holds one message with its delivery settings; each instance hands itself back to its ROM_Bracket
 * through recyc, and both init and set overwrite every field, so reused instances carry nothing
 * over.
 */
package J3;

import agent.messaging.FIFO;
import agent.messaging.Message;

class Bracket {

  protected Message message;
  protected Message sm;
  protected boolean receiving;
  protected boolean delete;
  protected boolean write;
  protected int delivery_count;
  protected int delivery_bound;
  protected FIFO mbox;
  protected int priority;

  private ROM_Bracket rom_Bracket;

  Bracket(ROM_Bracket rom) { rom_Bracket = rom; }

  public void recyc() { rom_Bracket.recyc(this); }

  /**
   * Defaults: receiving, delete and write true, bound 1, everything else cleared.
   */
  public void init() { 
    message = null; sm = null; receiving = true; delete = true; 
    write = true; delivery_count = 0; delivery_bound = 1; 
    mbox = null; priority = 0; }

  /**
   * Dumps every field to standard output.
   */
  public void print() {
    System.out.println("BRACKET ***************************");
    System.out.println("message:        " + message);
    System.out.println("sm:             " + sm);
    System.out.println("receiving:      " + receiving);
    System.out.println("delete:         " + delete);
    System.out.println("write:          " + write);
    System.out.println("delivery count: " + delivery_count);
    System.out.println("delivery bound: " + delivery_bound);
    System.out.println("mbox:           " + mbox);
    System.out.println("priority:       " + priority);
    System.out.println("***********************************");
  }

  /**
   * A null message marks a receiving bracket, the only kind that keeps the queue as mbox; lifetime
   * becomes the delivery bound and the count restarts at 0.
   */
  protected Bracket set(Message _msg, Message _sm, int _priority, 
                        boolean _delete, boolean _write, int lifetime, 
                        FIFO queue) {
    message = _msg;
    sm = _sm;
    if(message == null) receiving = true; else receiving = false;
    write = _write;
    delivery_count = 0;
    delete = _delete;
    delivery_bound = lifetime;
    priority = _priority;
    if(receiving) mbox = queue;
    else mbox = null;
    return this;
  }

}
