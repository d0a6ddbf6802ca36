package agent.messaging;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class AddressResolver {
    private Semaphore lock;
    protected Hashtable domains;
    private Hashtable pending;
    private Hashtable cache = new Hashtable (10, 0.5f);
    private Intercom intercom;

    /** queryDirectory
     * Asks the Directory Agent for the contact records of an agent
     * and stores them in the given entry. Failures are reported.
     * The result is always false.
     */
    protected boolean queryDirectory(FQAN fqan, ResolverEntry entry) {
	if (intercom.getRegistry().isKnown(fqan.domain())) { 
	    intercom.stderr("RECURSIVE ADDRESS RESOLUTION!!! for "+fqan.toString());
	    return false;
	} else 
	if (fqan.domain() == null) {
	    intercom.stderr("ADDRESS RESOLUTION FAILURE!!! for "+fqan.toString());
	    return false;
	}

	Hashtable reply;
	/* ASK DIRECTORY AGENT */
	try {
	    Jif jif = new Jif ("contact_info", 4);
	    jif.set(1, fqan.toString(), true);
	    jif.set(2, "?protocol", false);
	    jif.set(3, "?address", false);
	    jif.set(4, "?timestamp", false);

	    Message message = new Message("(ask-all :receiver "+
					  fqan.domain().toString()+
					  " :language jif :ontology J3Comm :content "+
					  jif.toString()+
					  ")");
	    message.subsumption_mode();
	    reply = (Message)(intercom.getDistributor().dispatch (message, null, null, 
							     1, 
							     true, true,
							     1,
							     true, false).dequeue());
	String performative = (String)reply.get("performative");
	if (performative.equals("error")) {
	    intercom.stderr("ANS query returns ERROR for "+fqan.toString());
	    return false;
	} else if (performative.equals("sorry")) {
	    intercom.stderr("ANS query returns SORRY for "+fqan.toString());
	    return false;
	}
	try {
	    Jif content = (Jif) reply.get("content");
	    DateFormat format = DateFormat.getDateTimeInstance();
	    for (int i = 1; i <= content.arity(); i++) {
		Jif rec = content.jif_field(i);
		entry.store(new FQAN(rec.field(1)), 
			    rec.field(2), 
			    rec.field(3),
			    format.parse (rec.field(4)),
			    false);
	    }
	} catch (ParseException e) {intercom.logException("dir", e); return false;}
	catch (JifX e) {intercom.logException("dir", e); return false;}
	catch (FQANX e) {intercom.logException("dir", e); return false;}
	} catch (Throwable e) {intercom.debugLog("dir", e.toString()); return false;}
	return false;
    }

    protected ContactRecord findRecord(FQAN fqan, String protocol, String address) {
	ContactRecord rec;
	RecordCursor cursor = openRecords (fqan, protocol, false);
	if (cursor == null) return null;
	rec = null;
	while ((rec = cursor.next()) != null) {
	    if (address.equals(rec.getAddress()))
		return rec;
	}
	return rec;
    }
    
    protected boolean removeRecord(FQAN fqan, String protocol, String address) {
	ContactRecord rec = findRecord(fqan, protocol, address);
	if (rec != null) {
	    rec.remove();
	    return true;
	} else
	    return false;
    }

    /** clearEntry *//**
     * Invalidate the cached entry of an agent.
     */
    protected void clearEntry(FQAN fqan) {
	ResolverEntry entry = lookupEntry (fqan, false);
	if (null != entry) entry.invalidate();
	entry.release();
    }

    /** lookupEntry *//**
     * Return the cached entry of an agent, creating it if needed, and
     * acquire it. An entry that is not loaded is filled from the
     * Directory Agent when query_agent is set.
     */
    private ResolverEntry lookupEntry(FQAN fqan, boolean query_agent) {
	ResolverEntry entry;
	acquireLock();
	entry = (ResolverEntry) cache.get (fqan.toString());
	if (entry == null) {
	    cache.put (fqan.toString(), entry = new ResolverEntry (intercom, this, fqan));
	}
	releaseLock();
	entry.acquire();
	if (!entry.isLoaded() && query_agent) queryDirectory (fqan, entry);
	return entry;
    }
    	   
    /** isCached *//**
     * Return whether or not an entry is inside the cache.
     */
    protected boolean isCached(FQAN fqan) {
	return (cache.containsKey(fqan.toString()));
    }
    	   
    /** storeRecord *//**
     * Store a particular contact record in the cache.
     */
    protected void storeRecord(FQAN fqan, String protocol, String address,
			       Date when, boolean delayed) {
	ResolverEntry entry = lookupEntry (fqan, false);
	entry.store (fqan, protocol, address, when, delayed);
	entry.commit();
	entry.release();
    }

    protected void storeRecord(FQAN fqan, String protocol, String address, Date when) {
	storeRecord (fqan, protocol, address, when, false);
    }

    protected void storeRecordNow(FQAN fqan, String protocol, String address) {
	storeRecord (fqan, protocol, address, new Date(), false);
    }

    protected void storeRecordNow(FQAN fqan, String protocol, String address, boolean delayed) {
	storeRecord (fqan, protocol, address, new Date(), delayed);
    }

    /** getRecords *//**
     * Return a vector containing all of the ContactRecord
     * records for a particular agent. 
     */
    protected Vector getRecords (FQAN fqan, boolean query_agent) {
	ResolverEntry entry = lookupEntry (fqan, query_agent);
	Vector rval = entry.getRecords();
	entry.release();
	return rval;
    }

    protected Vector queryRecords (FQAN fqan) {
	return getRecords (fqan, true);
    }

    /** getOwnRecords *//**
     * Return a vector containing the local agent's contact records.
     */
    protected Vector getOwnRecords() {
	return getRecords(intercom.getRegistry().getCurrentFqan(), false);
    }

    /** getRecords *//**
     * Return the cached contact records for a particular agent,
     * without asking the Directory Agent.
     */
    protected Vector getRecords(FQAN fqan) {
	return getRecords (fqan, false);
    }

    protected void updateCount(FQAN fqan, 
			       String protocol,
			       ContactRecord rec) {
	ResolverEntry entry = lookupEntry (fqan, false);
	EntryList eList = entry.getList(fqan, protocol);
	int before = eList.getSize();
	eList.removeEntry(rec);
	int after = eList.getSize();
	entry.setTotal( entry.getTotal() + (after - before));
	entry.release();
    }

    /** openRecords *//**
     * Open the contact records of a particular agent for a protocol.
     * Returns null if the entry holds no records.
     */
    protected RecordCursor openRecords(FQAN fqan, String protocol, boolean query_agent) {
	ResolverEntry entry = lookupEntry (fqan, query_agent);
	RecordCursor cursor = null;
	if (entry.getCount() > 0) {
	    cursor = entry.openCursor(fqan, protocol);
	}
	entry.release();
	return cursor;
    }

    protected RecordCursor openRecords(FQAN fqan, String protocol) {
	return openRecords (fqan, protocol, false);
    }

    protected RecordCursor queryOpenRecords(FQAN fqan, String protocol) {
	return openRecords (fqan, protocol, true);
    }

    private void releaseLock() {
	lock.V();
    }

    private void acquireLock() {
	lock.P();
    }

    protected Enumeration keys() {
	return cache.keys();
    }

    protected Hashtable getDomains() {
	return domains;
    }
    
    AddressResolver (Intercom jintercom) {
	pending = new Hashtable (10, 0.8f);
	domains = new Hashtable (10, 0.5f);
	lock = new Semaphore (1);
	intercom = jintercom;
    }
}
