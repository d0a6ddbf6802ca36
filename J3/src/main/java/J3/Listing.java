package J3;

import agent.messaging.FQAN;
import agent.messaging.Semaphore;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
The WhitePages listing of one agent: one Protocol of Addresses per
protocol, guarded by the listing's own lock.  The listing is ready once it
is given an address or brought online, and purge() empties it again.
@see WhitePages
*/

class Listing
{
 private Intercom intercom;
 private WhitePages owner;
 private FQAN name;
 private Hashtable protocols = new Hashtable(4, 0.75f);
 private Semaphore m = new Semaphore(1);
 private boolean ready = false;
 /**
  * Counts distinct addresses only, because Protocol ignores an address it already holds.
  */
 private int size = 0;
 private int invalidations = 0;

 Listing(Intercom _intercom, WhitePages _owner, FQAN _name)
 {
  intercom = _intercom;
  owner = _owner;
  name = _name;
 }

 /**
  * The methods below do not take this lock themselves; callers bracket their use with lock() and
  * unlock().
  */
 protected void lock() { m.P(); }
 protected void unlock() { m.V(); }

 protected boolean ready() { return ready; }

 // Marks the listing as holding data, even when it holds no address.
 protected void go_online() { ready = true; }

 protected void add_address(FQAN name, String protocol, String address, Date timestamp, boolean live)
 {
  Protocol p = lookup_protocol(name, protocol);
  int before = p.size();
  p.add_address(name, protocol, address, timestamp, live);
  // A repeated address only renews its timestamp, so size grows by 0.
  size += p.size() - before;
  ready = true;
 }

 // Drops every address; the listing is as new and not ready.
 protected void purge()
 {
  protocols.clear();
  size = 0;
  invalidations = 0;
  ready = false;
 }

 // Names of the protocols that hold at least one address.
 protected Vector getProtocols()
 {
  Vector v = new Vector(4, 2);
  Enumeration e = protocols.keys();
  while (e.hasMoreElements())
  {
   String protocol = (String) e.nextElement();
   // A protocol emptied by invalidation stays in the table, so it is filtered out here.
   if (((Protocol) protocols.get(protocol)).size() > 0)
    v.addElement(protocol);
  }
  return v;
 }

 // The Protocol of that name, created empty if absent.
 protected Protocol lookup_protocol(FQAN name, String protocol)
 {
  Protocol p = (Protocol) protocols.get(protocol);
  if (p == null)
   protocols.put(protocol, p = new Protocol(intercom));
  return p;
 }

 protected AddressEnum lookup_addressEnum(FQAN name, String protocol)
 {
  Protocol p = (Protocol) protocols.get(protocol);
  // Null for an unknown protocol and also for a known one with no addresses.
  return (p == null) ? null : p.addresses();
 }

 protected int invalidations() { return invalidations; }
 protected void set_invalidations(int i) { invalidations = i; }

 // Addresses added, less those invalidated since.
 protected int apparent_size() { return size + invalidations; }
}
