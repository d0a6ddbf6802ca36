package agent.messaging;

import java.util.Date;

/**
 * One contact record of an agent: protocol, address and timestamp, linked
 * into its protocol's EntryList. An invalidated record reports itself to
 * the AddressResolver, which takes it out of the list.
 */
class ContactRecord {

    private FQAN fqan;
    private String protocol;
    private String address;
    private Date timestamp;

    private boolean enduring = false;

    private int errorCount = 0;
    private boolean valid = true;
    /**
     * Two errors invalidate a normal record; setEnduring(true) lowers this to one.
     */
    private int errorThreshold = 2;

    private ContactRecord next = null;
    private ContactRecord previous = null;

    private Intercom intercom = null;

    protected ContactRecord(FQAN fqan, String protocol, String address, Date timestamp) {
	this.fqan = fqan;
	this.protocol = protocol;
	this.address = address;
	this.timestamp = timestamp;
    }

    protected ContactRecord getNext() { return next; }
    protected void setNext(ContactRecord rec) { next = rec; }

    protected ContactRecord getPrevious() { return previous; }
    protected void setPrevious(ContactRecord rec) { previous = rec; }

    protected boolean isEnduring() { return enduring; }

    /** An enduring record is invalidated by its first error. */
    protected void setEnduring(boolean value) {
	enduring = value;
	// Clearing the flag again leaves the threshold at 1.
	if (enduring) errorThreshold = 1;
    }

    protected String getAddress() { return address; }

    protected void setIntercom(Intercom intercom) {
	this.intercom = intercom;
    }

    protected void setTimestamp(Date timestamp) { this.timestamp = timestamp; }

    protected boolean isValid() { return valid; }

    /**
     * Counts an error; at the threshold the record becomes invalid and is
     * reported to the AddressResolver, which removes it from its list.
     */
    private synchronized void logError() {
	errorCount++;
	// Uses >= because flush() sets the count to the threshold before this increment; e.g.
	// threshold 2 becomes count 3, still invalid.
	if (errorCount >= errorThreshold) {
	    valid = false;
	    // setIntercom() must have been called before the first error is counted.
	    intercom.getAgentTable().updateCount(fqan, protocol, this);
	}
    }

    protected synchronized void remove() {
	flush();
    }

    /** Invalidates the record at once, whatever its error count. */
    protected synchronized void flush() {
	// Set to the threshold so the increment in logError() reaches it at once.
	errorCount = errorThreshold;
	logError();
    }

    /**
     * Returns (contact_info "name" "protocol" "address" "timestamp"),
     * or null if the Jif cannot be built.
     */
    protected Jif getDescriptor() {
	Jif ci = null;
	try {
	    ci = new Jif("contact_info", 4);
	    ci.set(1, fqan.toString(), true);
	    ci.set(2, protocol, true);
	    ci.set(3, address, true);
	    // Also needs setIntercom() to have been called.
	    ci.set(4, intercom.timestamp(timestamp), true);
	} catch (JifX e) {
	    return null;
	}
	return ci;
    }
}
