/*
 * Holds one contact endpoint of a named agent (protocol, address, timestamp) as a node in a doubly
 * linked chain that AddressEnum walks. log_error counts failures and, at the threshold, marks the
 * node invalid and reports it to the WhitePages; set_ground must run first because that path and
 * contact_info use the stored intercom.
 */
package J3;

import agent.messaging.FQAN;
import agent.messaging.Jif;
import agent.messaging.JifX;

import java.util.Date;

class Address {

  private Directory directory;

  private FQAN name;
  private String protocol;
  private String address;
  private Date timestamp;

  boolean live = false;

  private int error_count = 0;
  private boolean valid = true;
  /**
   * With the default of 2, the second log_error call invalidates.
   */
  private int error_threshhold = 2;

  private Address next = null;
  private Address prev = null;

  Intercom intercom = null;

  protected Address(FQAN _name, String _protocol, String _address, Date _timestamp) {

    name = _name; protocol = _protocol; address = _address;
    timestamp = _timestamp;

  }

  protected Address next() { return next; }
  protected void set_next(Address addr) { next = addr; }

  protected Address prev() { return prev; }

  protected boolean live() { return live; }
  protected void live(boolean val) { 
    live = val; 
    // After live is set, one error invalidates; clearing live later keeps the threshold at 1.
    if(live) error_threshhold = 1;
  }
  
  protected void set_prev(Address addr) { prev = addr; }

  protected FQAN getName()     { return name;  }

  protected String getProtocol() { return protocol; }

  protected String getAddress() { return address; }

  protected void set_ground(Intercom _intercom) { 
    intercom = _intercom;
    directory = intercom.get_Directory();
  }

  protected void set_timestamp(Date _timestamp) { timestamp = _timestamp; }

  protected void validate() { valid = true; }

  protected boolean valid() { return valid; }

  protected synchronized void log_error() { 
    error_count++;
    if(error_count >= error_threshhold) {
      valid = false;
      intercom.get_WhitePages().
        notify_protocol_of_invalidate(name, protocol, 
                                                this);
    }
  }

  protected synchronized void invalidate() {
    invalidate_local();
  }

  /**
   * Setting the count to the threshold makes the following log_error exceed it and invalidate at
   * once.
   */
  protected synchronized void invalidate_local() {
    error_count = error_threshhold;
    log_error();
  }

  protected void clear_error() { error_count = 0; }

  protected int error_count() { return error_count; }

  /**
   * Four fields in the order the embed pattern of AddressRequestService expects; a JifX yields
   * null.
   */
  protected Jif contact_info() {
    Jif ci = null;
    try {
      ci = new Jif("contact_info", 4);
      ci.set(1, name.toString(), true);
      ci.set(2, protocol, true);
      ci.set(3, address, true);
      ci.set(4, intercom.timestamp(timestamp), true);
    } catch(JifX e) {
      return null;
    }
    return ci;
  }

}
