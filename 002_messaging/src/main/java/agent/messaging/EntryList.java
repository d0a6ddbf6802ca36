package agent.messaging;

import java.util.Date;
import java.util.Hashtable;

/**
 * Doubly linked list of contact records in insertion order, with a hashtable index by alias.
 */
class EntryList {

    private int total;
    private int expired;
    private int size;
    private AddressResolver owner;
    private ContactRecord back;
    private ContactRecord front;
    private Hashtable index;             // for direct access by alias
    private Intercom intercom = null;

    protected void add(FQAN fqan,
                       String handle,
			     String alias,
                       Date expiry,
                       boolean enduring)  {
      ContactRecord hit;
      // A duplicate alias does not add a second record; only its expiry is updated and the
      // enduring flag stays as it was.
      if((hit = (ContactRecord) index.get(alias)) == null) {
          size++;
          ContactRecord er = new ContactRecord(fqan, handle, alias, expiry);
	    er.setEnduring(enduring);
	    er.setIntercom(this.intercom);
          index.put(alias, er);
          // New records are appended at the back.
          er.setPrevious(back);
          er.setNext(null);
          if(back != null)
              back.setNext(er);
          else
              front = er;
          back = er;
      }
      else { // just update expiry
          hit.setExpiry(expiry);
      }
   }

  /**
   * The entry leaves the alias index too, so a later add with the same alias lists it again.
   */
  protected void remove(ContactRecord entry)  {
      if(front == null) return;
      else size--;
      index.remove(entry.getAddress());
      if(entry == back)
          back = back.getPrevious();
    // Removing the front returns early, so the previous link of front is cleared there and nowhere
    // else.
    if(entry == front) {
	  front = entry.getNext();
          if(front != null)
              front.setPrevious(null);
          return;
    }
    if(entry.getNext() != null)
      entry.getNext().setPrevious(entry.getPrevious());
    entry.getPrevious().setNext(entry.getNext());
  }

  protected void removeEntry(ContactRecord entry) {
      remove(entry);
  }

  protected RecordCursor iterator() {
      // Null, not an empty cursor, when the list is empty.
      if(front == null) return null;
      return new RecordCursor(front);
  }

  protected boolean hasEntries() {
	  if(size > 0) return true;
	  else return false;
  }

  protected int getSize() {
	  return size;
  }
  protected int getTotal() {
	  return total;
  }
  protected int getExpired() {
	  return expired;
  }

  protected void flush() {
      // flushes every entry from front to back
    ContactRecord e = front;
    while(e != null) {
      e.flush();
      e = e.getNext();
    }
  }

  EntryList(Intercom intercom, AddressResolver owner) {
    index = new Hashtable(8, 0.7f);
    front = null;
    back = null;
    size = 0;
    expired = 0;
    total = 0;
    this.intercom = intercom;
    this.owner = owner;
  }
}
