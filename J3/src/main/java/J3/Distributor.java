package J3;

import agent.messaging.FIFO;
import agent.messaging.Message;
import agent.messaging.MessageX;
import agent.messaging.PriorityQueue;

/**
 * Thread matching messages against the subscriptions made with attend; pending holds undelivered
 * messages, waiting holds subscribers.
 */
class Distributor extends Thread {

  FIFO queue;
  PriorityQueue pending;
  PriorityQueue waiting;
  ROM_Bracket rom;
  PostLog postLog;
  boolean drained;
  boolean closing;
  Intercom intercom;

  Distributor(Intercom _intercom) {
    postLog = null;
    closing = false;
    drained = false;
    rom = null;
    intercom = _intercom;
    pending = new PriorityQueue();
    waiting = new PriorityQueue();
    postLog = intercom.get_PostLog();
    queue = new FIFO();
    rom = new ROM_Bracket(intercom);
    start();
  }

  /**
   * Fails once drained. Routing keys are stamped before queueing so subscribers can match by
   * reply, conversation, thread or direction.
   */
  protected boolean queue_message(Message msg) {
    if(drained) return false;
    Bracket bracket = null;
    String m1 = (String) msg.get("reply-with");
    msg.put("0000sid", m1);
    m1 = (String) msg.get("in-reply-to");
    if(m1 != null) msg.put("0000rid", m1);
    m1 = (String) msg.get("reply-with");
    msg.put("0000cid", intercom.get_cid(m1));
    msg.put("0000tid", intercom.get_tid(m1));
    msg.put("0000dir", postLog.get_direction(m1));
    bracket = rom.acquire();
    bracket.set(msg, null, 0, true, true, 1, null);
    queue.enqueue(bracket);
    return true;
  }

  public void run() {
    Bracket bracket = null;
    // Runs until the queue is closed and empty; afterwards every waiting mailbox is closed so
    // its readers stop blocking.
    while(true) {
      if((bracket = (Bracket) queue.dequeue()) == null) break;
      // A subscriber still open after matching pending messages waits for later ones.
      if(bracket.receiving) {
        if(match_reply(bracket))
          waiting.insert(bracket.priority, bracket);
        continue;
      }
      if(forward_message(bracket))
        pending.add(bracket);
    }
    intercom.console.log("Distributor is freeing dependents.");
    waiting.reset();
    while((bracket = (Bracket) waiting.current()) != null)
      bracket.mbox.close_source();
    intercom.console.log("Distributor has shut down.");
  }

  /**
   * Returns true when the message should stay pending: it was not consumed by a deleting
   * subscriber and still has its write flag.
   */
  private boolean forward_message(Bracket bracket) {
    Bracket temp = null;
    boolean accept_wr = true;
    waiting.reset();
    while((temp = (Bracket) waiting.current()) != null) {
      if(temp.sm.equals(bracket.message)) {
        if(temp.write) {
          // A write subscriber takes only write messages and clears the flag so no second
          // write subscriber gets the same message.
          if(!bracket.write) continue;
          bracket.write = false;
        }
        if(temp.mbox.enqueue(strip_routing(bracket.message)))
          temp.delivery_count++;
        else
          // A refused enqueue forces the bound so the subscriber is closed below.
          temp.delivery_count = temp.delivery_bound;
        // A deleting subscriber takes the message; either kind is closed at its bound.
        boolean deleting = temp.delete;
        if(temp.delivery_bound == temp.delivery_count) {
          waiting.removeCurrent();
          temp.mbox.close_source();
          temp.recyc();
          temp = null;
        }
        if(deleting) {
          accept_wr = false;
          bracket.recyc();
          bracket = null;
          break;
        }
      }
    }
    if(bracket == null) return false;
    if(!bracket.write) accept_wr = false;
    return accept_wr;
  }

  /**
   * Delivers a copy without the internal 0000 routing keys; the pending original keeps them for
   * later matches.
   */
  private Message strip_routing(Message msg) {
    Message new_msg = (Message) msg.clone();
    if(new_msg.containsKey("0000dir")) new_msg.remove("0000dir");
    if(new_msg.containsKey("0000rid")) new_msg.remove("0000rid");
    if(new_msg.containsKey("0000tid")) new_msg.remove("0000tid");
    if(new_msg.containsKey("0000cid")) new_msg.remove("0000cid");
    if(new_msg.containsKey("0000sid")) new_msg.remove("0000sid");
    return new_msg;
  }

  /**
   * Returns false once the subscriber has reached its bound and was closed and recycled; true
   * means it should keep waiting.
   */
  private boolean match_reply(Bracket bracket) {
    pending.reset();
    Bracket temp = null;
    while((temp = (Bracket) pending.current()) != null) {
      if(!bracket.sm.equals(temp.message)) continue;
      if(bracket.write) {
        if(!temp.write) continue;
        temp.write = false;
      }
      bracket.delivery_count++;
      if(!bracket.mbox.enqueue(strip_routing(temp.message)))
        bracket.delivery_count = bracket.delivery_bound;
      if(bracket.delete) {
        pending.removeCurrent();
        temp.recyc();
        temp = null;
      }
      // A bound of 0 is never reached by counting, so such subscribers stay open until a
      // refused enqueue or shutdown.
      if(bracket.delivery_count == bracket.delivery_bound) {
        bracket.mbox.close_source();
        bracket.recyc();
        return false;
      }
    }
    return true;
  }

  protected FIFO attend(Message msg, String template, String sid, int priority,
                        boolean delete, boolean write, int life, boolean in,
                        boolean out, FIFO queue) {
    // After critical_stop the given mailbox is closed and returned at once, so callers see end
    // of input.
    if(closing) {
      queue.close_all();
      return queue;
    }
    Message sm = null;
    Bracket bracket = null;
    try {
      if(msg != null) {
        // A message without a receiver cannot be sent, so nothing is attended.
        if((msg = intercom.prepare_message(msg)) == null) throw new MessageX("No receiver");
        String m = (String) msg.get("reply-with");
        if(sid == null) sid = m;
      }
      int p = priority;
      // Priorities above 4 map to the same match key as priority minus 4: 5 matches on reply id
      // like 1.
      if(p > 4) p -= 4;
      if(template == null) sm = new Message("()");
      else sm = new Message(template);
      sm.subsumption_mode();
      if(p == 1) sm.put("0000rid", sid);
      else if(p == 2) sm.put("0000cid", intercom.get_cid(sid));
      else if(p == 3) sm.put("0000tid", intercom.get_tid(sid));
      // Direction is set only for one-way subscriptions, and is the opposite of the flow
      // requested.
      if(in && !out) sm.put("0000dir", "RECV");
      if(out && !in) sm.put("0000dir", "SEND");
      bracket = rom.acquire();
      bracket.set(null, sm, priority, delete, write, life, queue);
      this.queue.enqueue(bracket);
      if(msg != null) {
        intercom.dispatch_message(msg);
        sm = null;
      }
    } catch(MessageX x) {
      intercom.debug("dis", x);
      // A MessageX comes before the bracket is queued, so the mailbox ends at once.
      queue.close_all();
    }
    return queue;
  }

  protected FIFO attend(Message msg, String template, String sid, int priority,
                        boolean delete, boolean write, int life, boolean in,
                        boolean out) {
    return attend(msg, template, sid, priority, delete, write, life, in, out, new FIFO());
  }

  protected void stop_accepting() {
    closing = true;
    intercom.console.log("Distributor is not longer accepting requests.");
  }

  private void mark_drained() {
    if(!closing) return;
    drained = true;
  }

  /**
   * Order matters: drained is set only when closing, and closing the source lets run finish
   * draining.
   */
  protected void critical_stop() {
    stop_accepting();
    mark_drained();
    queue.close_source();
  }

}
