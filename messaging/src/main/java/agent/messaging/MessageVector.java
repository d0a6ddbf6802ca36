/*
 * A growable array. addElement grows a full array by increment, or by 1 when increment is below 1.
 * removeElementAt shifts the later elements down one place.
 */
package agent.messaging;

/**
 * An unsynchronised growable vector; callers that share one guard it
 * themselves. VectorEnumerator reads count and elements directly.
 */
class MessageVector {

    int       count;
    Object[]  elements;
    int       increment;

    void addElement(Object o) {
	if (count == elements.length) {
	    // For example, capacity 10 with increment 0 grows to 11.
	    Object[] grown = new Object[elements.length + Math.max(increment, 1)];
	    System.arraycopy(elements, 0, grown, 0, count);
	    elements = grown;
	}
	elements[count++] = o;
    }

    Object elementAt(int i) {
	if (i >= count)
	    throw new ArrayIndexOutOfBoundsException(i);
	return elements[i];
    }

    void removeElementAt(int i) {
	if (i >= count)
	    throw new ArrayIndexOutOfBoundsException(i);
	System.arraycopy(elements, i + 1, elements, i, count - i - 1);
	// Clearing the freed slot drops the array's reference to the removed element.
	elements[--count] = null;
    }

    int size() {
	return count;
    }

    MessageVector(int capacity, int increment) {
	this.elements = new Object[capacity];
	this.increment = increment;
	this.count = 0;
    }

    MessageVector() {
	this(10, 10);
    }
}
