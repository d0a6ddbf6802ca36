/*
 * Holds items in buckets sorted by ascending priority, each bucket in insertion order, and walks
 * them with a cursor of bucket and position. The fresh flag makes the first current call after
 * reset or insert return the item under the cursor without advancing; later calls advance first.
 * pop takes the first item of the lowest-priority bucket, so lower numbers leave first, and add
 * uses priority 0. Every insert resets the cursor.
 */
package agent.messaging;

import java.util.Vector;

public class PriorityQueue
  {
    boolean fresh;
    int index;   // current bucket index
    int bucket;  // current bucket
    int count;   // total no. tasks

    Vector buckets = new Vector(9);

    private boolean atFirst() {
      if(bucket == 0 && index == 0)
	  return true;
      else
	  return false;
    }

    private boolean atLast() {
      if(isEmpty()) return false;
      else if( (bucket == buckets.size() - 1)
               && (index == ((Bucket) buckets.elementAt(bucket)).items.size() - 1))
	  return true;
      else return false;
    }

    private boolean advance() {
      if(isEmpty())
        return false;
      else if(atLast()) return false;
      else
        if(index == ((Bucket) buckets.elementAt(bucket)).items.size() - 1) {
	  bucket++;
	  index = 0;
	}
	else
	  index++;

      return true;
    }


    public Object current() {
      if(isEmpty()) return null;  // in case of zero buckets
      if(!fresh && !advance()) return null;
      fresh = false;
      Vector here = ((Bucket) buckets.elementAt(bucket)).items;
      return here.elementAt(index);
    }

    public void reset() {
      // flag the iteration
      fresh = true;
      index = 0;
      bucket = 0;
    }


    public void removeCurrent() {
      if(isEmpty()) return;
      Bucket entry = (Bucket) buckets.elementAt(bucket);
      entry.items.elementAt(index);
      entry.items.removeElementAt(index);
      if(entry.items.size() == 0)
              buckets.removeElementAt(bucket);
      count--;
      if(atFirst()) {
        reset();
	  return;
      }
      else
	if(index == 0) {
          bucket--;
   //     step back to the last item of the previous bucket
	  index = ((Bucket) buckets.elementAt(bucket)).items.size() - 1;
        }
        else
	  index--;

    }

    protected Object first() {
      reset();
      return current();
    }

    protected Object pop() {
      if(isEmpty()) return null;
      Object lv = first();
      removeCurrent();
      reset();
      return lv;
    }

    // binary search for the bucket of the given priority,
    // inserting a new bucket in order if none exists
    private int findBucket(int priority) {
      int p = priority;
      int top = 0;
      int bottom = buckets.size() - 1;
      int candidate = 0;
      int found = 0;
      while(buckets.size() > 0) {
        candidate = (top + bottom) / 2;
	  found = ((Bucket) buckets.elementAt(candidate)).priority;
	  if(found == p)
              return candidate;
	  else
	    if(top >= bottom)
	      break;
	    else
	      if(found < p)
                top = candidate + 1;
	      else
                bottom = candidate - 1;
      }
      // Example: with priorities [1, 5] and p = 3, the search stops at candidate 1, which holds 5;
      // since 5 is not below 3, the new bucket goes in at 1, giving [1, 3, 5].
      if(buckets.size() == 0)
	  candidate = 0;
      else if(found < p)
	  ++candidate;
      buckets.insertElementAt(new Bucket(p), candidate);
      return candidate;
    }

    public void insert(int priority, Object s) {
      int found = findBucket(priority);
      ((Bucket) buckets.elementAt(found)).items.addElement(s);
      this.count++;
      reset();
    }

    public void add(Object item) {
      insert(0, item);
    }


    protected int getCount() {
      return count;
    }

    protected boolean isEmpty() {
      return (this.buckets.size() == 0);
    }

    public PriorityQueue() {
      count = 0;
      bucket = 0;
      index = 0;
      fresh = true;
    }
}
