package agent.messaging;

/**
 * A FIFO queue guarded by counting semaphores. enqueue succeeds while the
 * source is open; dequeue blocks until an element is available or the
 * sink has been closed.
 */
public class FIFO {

    /**
     * Set together with sourceOpen in close_source() but never reopened; dequeue() uses it to
     * close the sink once the last element is taken.
     */
    private boolean sourceClosed;

    private boolean sourceOpen;
    
    private boolean sinkOpen;
    
    private boolean drainDisabled;

    private Semaphore filled;
    private Semaphore freeSlots;
    private Semaphore closedSignal;
    
    private Semaphore lock;
    
    private MessageVector items = new MessageVector(10, 5);

    public boolean source_open() {
	return sourceOpen;
    }
    
    public int size() {
        return items.size();
    }

    public boolean sink_open() {
	return sinkOpen;
    }

    public boolean enqueue(Object o) {

	boolean rval = true;
	
	if (sourceOpen) { 
	    // Held while the vector changes, so enqueue, dequeue, drain and the close methods never
	    // modify the items at the same time.
	    lock.P(); // pre-emption-protect
	    items.addElement(o); // add the object
	    filled.V(); // one more element available
	    lock.V();
	} else
	    rval = false;
	
	return rval;
    }

    public boolean empty() {
        return items.size() == 0; 
    }
    
    /** 
    * Removes the head element without blocking; returns null while
    * draining is disabled or the FIFO is empty.
    */
    public Object drain() {
	Object result = null;
	// Checked before taking the lock. The constructor sets this flag, so drain() returns null
	// before touching the items.
	if (drainDisabled)
	    return null;
	lock.P();
	if (items.size() > 0) {
	    result = items.elementAt(0);
	    items.removeElementAt(0);
	}
	lock.V();
	return result;
    }

    public Object dequeue() { 
	Object rval;
	if (sinkOpen) {
	    filled.P(); // wait for the FIFO to be filled
	    // The close methods release a permit to wake blocked dequeuers. A woken caller finds the
	    // sink closed and returns null instead of reading an empty vector.
	    if (!sinkOpen) { // the sink was closed while waiting
		closedSignal.V(); // notify anyone waiting for closed signal
		return null;
	    }
	    lock.P(); // preemption lock
	    rval = items.elementAt(0); // retrieve the object
	    items.removeElementAt(0); // remove it from the vector
	    // Once the source is closed and the last element has been taken, the sink closes as well.
	    if (items.size() == 0 && sourceClosed) {
		sinkOpen = false;
		// wake every dequeuer still waiting, as close_source does
		while (filled.permits() < 1)
		    filled.V();
	    }
	    lock.V();
	} else {
	    // Callers arriving after the sink has closed also post closedSignal before returning null.
	    closedSignal.V();
	    return null;
	}

        return rval;
    }
    
    public void mourn() {
	closedSignal.T();
    }
    
    public void close_source() {
	lock.P(); // block enqueuers
	sourceOpen = false; // note that enqueuers should cease
	sourceClosed = true; // the source stays closed for good
	
	// nothing left to remove: close the sink as well and wake waiting dequeuers
	if (empty()) {
	    sinkOpen = false;
	    // Makes sure at least one permit is available, so a dequeuer blocked in filled.P() wakes
	    // and sees the closed sink.
	    while (filled.permits() < 1)
	        filled.V();
	}
	lock.V();
    }
    
    public void close_all() {
	lock.P();
	sourceOpen = false;
	sinkOpen = false;
	while (filled.permits() < 1)
	    filled.V();
	lock.V();
    }
    
    public boolean active() {
	// True only once both the source and the sink are closed.
	return !sourceOpen && !sinkOpen;
    }

    public FIFO() {
        lock = new Semaphore(1,1);
        closedSignal = new Semaphore(0,1);
        freeSlots = new Semaphore(1000, 1000);
	filled = new Semaphore(0, 1000);
	drainDisabled = true;
	sinkOpen = true;
	sourceOpen = true;
	sourceClosed = false;
    }

}
