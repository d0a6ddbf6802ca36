/*
 * Keeps objects packed at indices below count in an array that, once full, grows by the increment,
 * or by one when the increment is zero or negative.
 */
package J3;

/**
 * An unsynchronised growable vector; callers that share one guard it themselves.
 */
class NTSVector {

  int count;
  Object[] elements;
  int increment;

  NTSVector(int capacity, int _increment) {
    elements = new Object[capacity];
    increment = _increment;
    count = 0;
  }

  void addElement(Object o) {
    if(count == elements.length) {
      // For example, capacity 10 and increment 10: the eleventh add copies into a 20-slot array.
      Object[] grown = new Object[elements.length + Math.max(increment, 1)];
      System.arraycopy(elements, 0, grown, 0, count);
      elements = grown;
    }
    elements[count++] = o;
  }

  Object elementAt(int i) {
    // Slots from count up to the array length hold no element, so they are refused too.
    if(i >= count) throw new ArrayIndexOutOfBoundsException(i);
    return elements[i];
  }

  void removeElementAt(int i) {
    if(i >= count) throw new ArrayIndexOutOfBoundsException(i);
    System.arraycopy(elements, i + 1, elements, i, count - i - 1);
    // Clearing the slot vacated by the shift drops its stale reference.
    elements[--count] = null;
  }

  int size() {
    return count;
  }

}
