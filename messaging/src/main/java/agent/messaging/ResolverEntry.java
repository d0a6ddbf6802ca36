package agent.messaging;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The AddressResolver's cache entry for one agent: one EntryList per
 * protocol, guarded by the entry's own lock. The entry is loaded once it
 * is given a record or committed, and invalidate() empties it again.
 */
class ResolverEntry {

    private Intercom intercom;
    private AddressResolver owner;
    private FQAN fqan;
    private Hashtable lists = new Hashtable(4, 0.75f); // EntryLists by protocol
    private Semaphore lock = new Semaphore(1);
    private boolean loaded = false;
    private int size = 0;    // records stored
    private int total = 0;   // adjustments from invalidated records

    ResolverEntry(Intercom intercom, AddressResolver owner, FQAN fqan) {
	this.intercom = intercom;
	this.owner = owner;
	this.fqan = fqan;
    }

    /**
     * Callers must pair acquire with release. None of the methods here take the lock themselves.
     */
    protected void acquire() { lock.P(); }

    protected void release() { lock.V(); }

    protected boolean isLoaded() { return loaded; }

    /** Marks the entry loaded, even when it holds no record. */
    protected void commit() { loaded = true; }

    /** Adds a record to the list of its protocol, creating the list. */
    protected void store(FQAN fqan, String protocol, String address,
			 Date timestamp, boolean enduring) {
	EntryList list = getList(fqan, protocol);
	int before = list.getSize();
	list.add(fqan, protocol, address, timestamp, enduring);
	// size grows only by what the list actually gained. If add stores nothing new, size is
	// unchanged, while 3 before and 4 after adds 1.
	size += list.getSize() - before;
	loaded = true;
    }

    /**
     * Drops every record and list; the entry is as new, not loaded,
     * so it gives no record until it is filled again.
     */
    protected void invalidate() {
	lists.clear();
	size = 0;
	// total is cleared too, so getCount is 0 after invalidate.
	total = 0;
	loaded = false;
    }

    /** Names of the protocols that hold at least one record. */
    protected Vector getRecords() {
	Vector v = new Vector(4, 2);
	Enumeration e = lists.keys();
	while (e.hasMoreElements()) {
	    String protocol = (String) e.nextElement();
	    // Lists emptied by removals stay in the table but are left out here.
	    if (((EntryList) lists.get(protocol)).hasEntries())
		v.addElement(protocol);
	}
	return v;
    }

    /** The list of a protocol, created empty if absent. */
    protected EntryList getList(FQAN fqan, String protocol) {
	EntryList list = (EntryList) lists.get(protocol);
	if (list == null) {
	    list = new EntryList(intercom, owner);
	    lists.put(protocol, list);
	}
	return list;
    }

    protected int getTotal() { return total; }

    /**
     * getCount adds total to size. With 5 stored and setTotal(-2), the count is 3.
     */
    protected void setTotal(int total) { this.total = total; }

    /** Records stored, less those invalidated since. */
    protected int getCount() { return size + total; }

    /** Cursor over a protocol's records; null if it has none. */
    protected RecordCursor openCursor(FQAN fqan, String protocol) {
	EntryList list = (EntryList) lists.get(protocol);
	// Unlike getList, this never creates a list for a protocol that has none.
	if (list == null) return null;
	return list.iterator();
    }
}
