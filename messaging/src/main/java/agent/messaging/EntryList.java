package agent.messaging;

import java.util.Date;
import java.util.Hashtable;

/**
 * Doubly linked list of contact records in insertion order, with a hashtable index by address.
 */
class EntryList {

    private int total;
    private int expired;
    private int size;
    private AddressResolver owner;
    private ContactRecord back;
    private ContactRecord front;
    private Hashtable index;             // for direct access by address
    private Intercom intercom = null;

    protected void add(FQAN fqan,
                       String protocol,
			     String address,
                       Date timestamp,
                       boolean enduring)  {
      ContactRecord hit;
      // A duplicate address does not add a second record; only its timestamp is updated and the
      // enduring flag stays as it was.
      if((hit = (ContactRecord) index.get(address)) == null) {
          size++;
          ContactRecord record = new ContactRecord(fqan, protocol, address, timestamp);
	    record.setEnduring(enduring);
	    record.setIntercom(this.intercom);
          index.put(address, record);
          // New records are appended at the back.
          record.setPrevious(back);
          record.setNext(null);
          if(back != null)
              back.setNext(record);
          else
              front = record;
          back = record;
      }
      else { // just update timestamp
          hit.setTimestamp(timestamp);
      }
   }

  /**
   * The entry leaves the address index too, so a later add with the same address lists it again.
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
