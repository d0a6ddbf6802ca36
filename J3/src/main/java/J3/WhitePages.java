/*
 * Keeps a table of Listing objects keyed by the string form of each agent's FQAN, and creates a
 * listing the first time a name is looked up. Every operation goes through lookup_listing, which
 * returns the listing already locked, so each caller must call listing.unlock() when it is done.
 * When a listing is not ready and refresh is asked for, request_address sends an ask-all
 * contact_info query to the agent's domain and adds each returned protocol, address and timestamp
 * to the listing. Lookups with refresh false only read what is already cached.
 */
package J3;

import agent.messaging.FQAN;
import agent.messaging.FQANX;
import agent.messaging.Jif;
import agent.messaging.JifX;
import agent.messaging.Message;
import agent.messaging.MessageX;
import agent.messaging.Semaphore;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class WhitePages {
  // The database of contact information 
  // listings are keyed by agent's principal names.

  private Intercom intercom;
  /**
   * Maps name.toString() to its Listing; no code here removes entries, and purge only clears a
   * listing's contents.
   */
  private Hashtable wp     = new Hashtable(10, 0.5F); // White Pages listings
  private Hashtable ar     = new Hashtable(10, 0.8F);
  protected Hashtable   index = new Hashtable(10, 0.5F);

  /**
   * Binary semaphore that guards only the get-then-put on wp, so two threads cannot create two
   * listings for the same name.
   */
  private Semaphore m = new Semaphore(1); // for mutual exclusion

  WhitePages(Intercom _intercom) {
    intercom          = _intercom;
  }

  protected Hashtable index() {
    return index;
  }

  protected Enumeration get_listings() {
    return wp.keys();
  }

  private void lock() { m.P(); }
  private void unlock() { m.V(); }

  protected AddressEnum lookup_addressEnum(FQAN name, String protocol) {
    return lookup_addressEnum(name, protocol, true);
  }

  protected AddressEnum lookup_cached_addressEnum(FQAN name, String protocol) {
    return lookup_addressEnum(name, protocol, false);
  }

  /**
   * Returns null when the listing's apparent_size is 0, even after a refresh; the listing lock is
   * released on both paths.
   */
  protected AddressEnum lookup_addressEnum(FQAN name, String protocol, boolean refresh) {
    Listing listing = lookup_listing(name, refresh);

    AddressEnum addressEnum = null;
    if (listing.apparent_size() > 0)
      addressEnum = listing.lookup_addressEnum(name, protocol);
    listing.unlock();
    return addressEnum;
  }

  /**
   * Adds final minus initial protocol size to the listing's invalidation count, so a protocol that
   * goes from 3 addresses to 2 adds -1.
   */
  protected void notify_protocol_of_invalidate(FQAN name, String protocol, Address address) {
    Listing listing = lookup_listing(name, false);
    Protocol _protocol = listing.lookup_protocol(name, protocol);
    int init_size  = _protocol.size();
    _protocol.invalidate(address);
    int final_size = _protocol.size();
    listing.set_invalidations(listing.invalidations() + (final_size-init_size));
    listing.unlock();
  }

  protected Vector lookup_cached_protocols(FQAN name) {
    return lookup_protocols(name, false);
  }

  protected Vector lookup_protocols() {
    // Uses the Directory's principal agent listing as the name, reading only cached data.
    return lookup_protocols(intercom.get_Directory().get_principal_agent_listing(), false);
  }

  protected Vector lookup_protocols(FQAN name) {
    return lookup_protocols(name, true);
  }

  protected Vector lookup_protocols(FQAN name, boolean refresh) {
    Listing listing = lookup_listing(name, refresh);
    Vector v = listing.getProtocols();
    listing.unlock();
    return v;
  }

  protected void add_address(FQAN name, String protocol, String address, boolean live) { 
    add_address(name, protocol, address, new Date(), live);
  }

  protected void add_address(FQAN name, String protocol, String address) {
    add_address(name, protocol, address, new Date(), false);
  }

  protected void add_address(FQAN name, String protocol, String address, Date timestamp) {
    add_address(name, protocol, address, timestamp, false);
  }

  /**
   * Looks up without refresh, so adding an address never triggers an ANS query; the listing is
   * then marked online.
   */
  protected void add_address(FQAN name, String protocol, String address, Date timestamp, boolean live) {
    Listing listing = lookup_listing(name, false);
    listing.add_address(name, protocol, address, timestamp, live);
    listing.go_online();
    listing.unlock();
  }

  /**
   * Only checks table membership; unlike lookup_listing, it never creates a listing.
   */
  protected boolean verify_name(FQAN name) {
    if (wp.containsKey(name.toString()))
      return true;
    else return false;
  }

  // Returns the listing for the name, created if absent, with the listing locked.
  private Listing lookup_listing(FQAN name, boolean refresh) {
    // The table lock is released before the listing lock is taken, so a listing that is busy, for
    // example while being refreshed, does not block lookups of other names.
    lock();
    Listing listing = (Listing) wp.get(name.toString());
    if (listing == null) {
      wp.put(name.toString(), listing = new Listing(intercom, this, name));
    }
    unlock();
    listing.lock();
    // The query runs while the listing lock is held, so other threads see the listing only after
    // it has been filled.
    if (!listing.ready() && refresh) {
      request_address(name, listing);
    }
    return listing;
  }

  protected void purge(FQAN name) {
    Listing listing = lookup_listing(name, false);
    if (listing != null) {
      listing.purge();
    }
    listing.unlock();
  }

  // Erase the address information held for a given name-pwp triple.
  protected boolean delete_named_address(FQAN name, String _protocol, String _address) {
    Address address = lookup_named_address(name, _protocol, _address);
    if (address == null)
      return false;
    address.invalidate();
    return true;
  }

  /**
   * Scans cached addresses only; if no address string matches, the loop ends when next() returns
   * null, and null is returned.
   */
  protected Address lookup_named_address(FQAN name, String _protocol, String _address) { 
    AddressEnum addressEnum = lookup_addressEnum(name, _protocol, false);
    if (addressEnum == null)
      return null;
    // let's see if we got the one we want;
    Address address = null;
    while ((address = addressEnum.next()) != null) 
      if (_address.equals(address.getAddress())) 
	break;
    return address;
  }

  //////////////////////////////////////////////////////////////////////////
  // ADDRESS RESOLUTION METHODS
  //////////////////////////////////////////////////////////////////////////

  protected boolean request_address(FQAN agent_name, Listing listing) {

    // request information from the ANS to fill a Listing

    if (intercom.get_Directory().verify_agent_name(agent_name.domain())) { // if we are talking with ANS himself ...
      // Refuses to query when the agent's domain is itself a name this Directory verifies, since
      // resolving it would need the service being asked.
      intercom.stderr("RECURSIVE ADDRESS RESOLUTION!!! for "+agent_name.toString());
      return false;
    }

    if (agent_name.domain() == null) {
      intercom.stderr("ADDRESS RESOLUTION FAILURE!!! for "+agent_name.toString());
      return false;
    }

    try {
      try {
        Message query = null;

        // Field 1 is fixed to the agent's name, and fields 2 to 4 carry the variables to be filled
        // in by the answer.
        Jif pred = new Jif("contact_info", 4);
        pred.set(1, agent_name.toString(),   true);
        pred.set(2, "?protocol",   false);
        pred.set(3, "?address",   false);
        pred.set(4, "?timestamp", false);

        query = new Message("(ask-all" +
			    " :receiver " + agent_name.domain().toString() +
			    " :language jif" +
			    " :ontology J3Comm" +
			    " :content " + pred.toString() + ")");
        query.subsumption_mode();

        // Waits for the distributor's reply and takes the first queued message as the answer.
        Message ans_response = ((Message) intercom.get_Distributor().attend(query, null, null, 1, true, true, 1, true, false).dequeue());

        // Analyze the ans' answer and supply the listing with
        // the information.
        String perf = (String) ans_response.get("performative");
        if (perf.equals("error")) {
	  intercom.stderr("ANS query returns ERROR for " +
			  agent_name.toString());
	  return false;
        } else if (perf.equals("sorry")) {
	  intercom.stderr("ANS query returns SORRY for " +
			  agent_name.toString());
	  return false;
        } else {
	  pred = (Jif) ans_response.get("content");
	  // grok the predicate and stuff the listing.
	  DateFormat df = DateFormat.getDateTimeInstance();
	  // Each field of the answer is a contact_info Jif, read as name, protocol, address and
	  // timestamp. A timestamp that cannot be parsed throws ParseException, which ends the loop
	  // and keeps the addresses added before it.
	  for (int i = 1; i <= pred.arity(); i++) {
	    Jif ci = pred.jif_field(i);
	    listing.add_address(new FQAN(ci.field(1)),
			        ci.field(2),
			        ci.field(3),
			        df.parse(ci.field(4)),
			        false);
	  }
        }
      } catch (ParseException e) {
        intercom.debug("dir", e);
        return false;
      } catch (MessageX e) {
        intercom.debug("dir", e);
        return false;
      } catch (JifX e) {
        intercom.debug("dir", e);
        return false;
      } catch (FQANX e) {
        intercom.debug("dir", e);
        return false;
      }
    } catch (Throwable e) {
      intercom.debug("dir", e.toString());
      return false;
    }
    return false;
  } 
}
