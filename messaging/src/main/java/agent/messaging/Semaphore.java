package agent.messaging;

/**
 * A counting semaphore. P() takes a permit, waiting while none is free; V() returns one and
 * wakes a waiter, never raising the count above its maximum. While threads wait in P() the count
 * is below 0 by their number, so a caller can release every waiter by calling V() until
 * permits() is positive again.
 */
public class Semaphore {

    private int permits;
    private int max;
    /** wake-ups handed out by V() and not yet taken by a waiter in P() */
    private int wakeups;

    public Semaphore(int permits) {
	this(permits, Integer.MAX_VALUE);
    }

    public Semaphore(int permits, int max) {
	this.permits = permits;
	this.max = max;
	this.wakeups = 0;
    }

    public synchronized void P() {
	// Decrementing first keeps the rule that a negative count is the number of waiting threads.
	permits--;
	if (permits >= 0)
	    return;
	// Waiters leave on handed-out wake-ups, not on notifyAll alone, so one V() never releases more
	// than one waiter.
	while (wakeups == 0) {
	    try {
		wait();
	    } catch (InterruptedException e) {
		// keep waiting: a permit is the only way out
	    }
	}
	wakeups--;
    }

    public synchronized void V() {
	// At the maximum V() does nothing, so a release beyond max is lost rather than stored.
	if (permits >= max)
	    return;
	permits++;
	if (permits <= 0)
	    wakeups++;
	notifyAll();
    }

    /** Waits until a permit is free, without taking it. */
    public synchronized void T() {
	while (permits < 1) {
	    try {
		wait();
	    } catch (InterruptedException e) {
		// keep waiting
	    }
	}
    }

    public synchronized int permits() {
	return permits;
    }
}
