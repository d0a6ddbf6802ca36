package J3;

import agent.messaging.FQAN;

import java.util.Date;
import java.util.Hashtable;

/**
The Addresses of one agent for one protocol, a doubly linked list in the
order they were added, indexed by address.
@see Listing
*/

class Protocol
{
 private int size = 0;
 private Address front = null;
 private Address back = null;
 private Hashtable index = new Hashtable(8, 0.7f);
 private Intercom intercom;

 Protocol(Intercom _intercom)
 {
  intercom = _intercom;
 }

 // A known address is not added twice; only its timestamp is renewed.
 protected void add_address(FQAN name, String protocol, String address, Date timestamp, boolean live)
 {
  Address hit = (Address) index.get(address);
  if (hit != null)
  {
   hit.set_timestamp(timestamp);
   return;
  }
  // size counts listed addresses, and invalidate takes one off.
  size++;
  Address a = new Address(name, protocol, address, timestamp);
  a.live(live);
  a.set_ground(intercom);
  index.put(address, a);
  a.set_prev(back);
  a.set_next(null);
  if (back != null)
   back.set_next(a);
  else
   front = a;
  back = a;
 }

 // The address leaves the index too, so adding it again lists it again.
 protected void invalidate(Address a)
 {
  // The address must be listed in this Protocol. Only an empty list is ignored.
  if (front == null)
   return;
  size--;
  index.remove(a.getAddress());
  // back moves before the front case returns, so removing the only address leaves both front and
  // back null.
  if (a == back)
   back = back.prev();
  if (a == front)
  {
   front = a.next();
   if (front != null)
    front.set_prev(null);
   return;
  }
  if (a.next() != null)
   a.next().set_prev(a.prev());
  // a is not front here, so its prev is non-null.
  a.prev().set_next(a.next());
 }

 // Null, not an empty enumeration, when the list is empty.
 protected AddressEnum addresses()
 {
  if (front == null)
   return null;
  return new AddressEnum(front);
 }

 protected int size()
 {
  return size;
 }
}
