/*
 * Tests FIFO end-of-stream handling. close_all wakes every blocked reader with null. close_source
 * refuses new elements but lets queued ones drain before readers get null. The reader that takes
 * the last element of a closed source wakes the other blocked readers.
 */
package agent.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FifoTest {

    @Test
    public void closingWakesEveryReaderAndTheSourceDrainsFirst() throws Exception {
	final FIFO fifo = new FIFO();
	// Starts as "" instead of null, so a null proves that dequeue returned null.
	final Object[] got = { "", "", "" };
	Thread[] readers = new Thread[3];
	for (int i = 0; i < 3; i++) {
	    final int n = i;
	    readers[i] = new Thread() { public void run() { got[n] = fifo.dequeue(); } };
	    readers[i].start();
	}
	// Gives the readers time to block before the close.
	Thread.sleep(200);
	fifo.close_all();
	for (int i = 0; i < 3; i++) {
	    readers[i].join(2000);
	    assertFalse(readers[i].isAlive());
	    assertNull(got[i]);
	}

	FIFO queue = new FIFO();
	queue.enqueue("a");
	queue.enqueue("b");
	queue.close_source();
	// After close_source, enqueue returns false and the element is dropped.
	assertFalse(queue.enqueue("c"));
	assertEquals("a", queue.dequeue());
	assertEquals("b", queue.dequeue());
	assertNull(queue.dequeue());
	queue.mourn(); // returns once a reader has seen the end

	// the reader that takes the last element of a closed source wakes the others
	final FIFO last = new FIFO();
	for (int i = 0; i < 2; i++) {
	    final int n = i;
	    readers[i] = new Thread() { public void run() { got[n] = last.dequeue(); } };
	    readers[i].start();
	}
	// Both readers are blocked on the empty FIFO before "z" arrives.
	Thread.sleep(200);
	last.enqueue("z");
	last.close_source();
	for (int i = 0; i < 2; i++) {
	    readers[i].join(2000);
	    assertFalse(readers[i].isAlive());
	}
	// Exactly one reader got "z"; the other ended with null.
	assertTrue("z".equals(got[0]) != "z".equals(got[1]));
    }
}
