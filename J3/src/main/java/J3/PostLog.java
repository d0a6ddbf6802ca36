package J3;

import agent.messaging.FQAN;
import agent.messaging.Semaphore;

import java.util.Date;
import java.util.Hashtable;

/**
 * Keeps the state of each message key (sid) of this agent: direction, sender's id, delivery
 * signal, the conversation thread bound to it, and per-recipient send records. Unknown keys
 * return null or do nothing.
 */
class PostLog {

  // Conversation threads bound to the alternate keys of send records
  private Hashtable extras;
  private Namespace entries;

  // Counter used for key generation
  private int counter;

  PostLog() {
    entries = new Namespace("jackal");
    extras = new Hashtable(2, 2.0f);
    // It starts at -1, so the first key uses 0.
    counter = -1;
  }

  // Sender's own reply-with id for the key, kept when a message is received.
  protected String get_emid(String sid) {
    SessionEntry entry;
    if((entry = get_entry(sid)) == null) return null;
    return entry.sender;
  }

  protected void set_emid(String sid, String emid) {
    SessionEntry entry;
    if((entry = get_entry(sid)) == null) return;
    entry.sender = emid;
  }

  // "SEND" or "RECV"
  protected String get_direction(String sid) {
    SessionEntry entry;
    if((entry = get_entry(sid)) == null) return null;
    return entry.direction;
  }

  protected void set_direction(String sid, String dir) {
    SessionEntry entry;
    if((entry = get_entry(sid)) == null) return;
    entry.direction = dir;
  }

  // Also finds threads bound to an alternate key by set_key.
  protected ConversationThread get_conversationThread(String key) {
    SessionEntry entry;
    // A key that has an entry answers from that entry even when its thread is null. extras is
    // consulted only for keys with no entry.
    if((entry = get_entry(key)) != null) return entry.thread;
    return (ConversationThread) extras.get(key);
  }

  protected void set_conversationThread(String key, ConversationThread thread) {
    SessionEntry entry;
    if((entry = get_entry(key)) == null) return;
    entry.thread = thread;
  }

  protected void set_protocol(String key, FQAN name, String protocol) {
    SendRecord record;
    if((record = get_record(key, name)) == null) return;
    record.protocol = protocol;
  }

  protected void set_send_timestamp(String key, FQAN name, Date date) {
    SendRecord record;
    if((record = get_record(key, name)) == null) return;
    record.date = date;
  }

  // Records the alternate key and binds it to the key's conversation thread, if any.
  protected void set_key(String key, FQAN name, String xkey) {
    SendRecord record;
    SessionEntry entry;
    ConversationThread thread;
    if((record = get_record(key, name)) != null) record.xkey = xkey;
    if((entry = get_entry(key)) == null) return;
    // Only a thread bound before this call is copied to the alternate key. A thread set later is
    // not.
    if((thread = entry.thread) != null) extras.put(xkey, thread);
  }

  protected void set_alias(String key, FQAN name, FQAN alias) {
    SendRecord record;
    if((record = get_record(key, name)) == null) return;
    record.alias = alias;
  }

  protected void set_sent(String key, FQAN name, boolean sent) {
    SendRecord record;
    if((record = get_record(key, name)) == null) return;
    record.sent = sent;
  }

  // A new unique key such as "kmsg_id:0::0"; the entry is checked in under it.
  protected synchronized String request_key() {
    // The counter already makes the tag unique, so checkin normally appends 0: the third key is
    // "kmsg_id:2::0".
    String tag = "kmsg_id:" + (++counter) + "::";
    return entries.checkin(tag, new SessionEntry());
  }

  public void signal_delivery(String sid) {
    SessionEntry entry;
    if((entry = get_entry(sid)) == null) return;
    // A signal given before the await lets the await pass at once.
    entry.delivered.V();
  }

  // Blocks until the message of the key has been delivered.
  public void await_delivery(String sid) {
    SessionEntry entry;
    if((entry = get_entry(sid)) == null) return;
    // An unknown key returns at once without blocking.
    entry.delivered.P();
  }

  private SessionEntry get_entry(String key) {
    return (SessionEntry) entries.get(key);
  }

  // The record for name within the key's entry, created if absent; null for an unknown key.
  private SendRecord get_record(String key, FQAN name) {
    SessionEntry entry;
    SendRecord record;
    if((entry = get_entry(key)) == null) return null;
    // Records are keyed by the recipient's name text.
    if((record = (SendRecord) entry.records.get(name.toString())) == null)
      entry.records.put(name.toString(), record = new SendRecord());
    return record;
  }

  // The state of one key.
  private static class SessionEntry {
    /**
     * It starts with no permit, so await_delivery blocks until signal_delivery.
     */
    Semaphore delivered = new Semaphore(0, 1);
    String sender = null;
    String direction = null;
    ConversationThread thread = null;
    Hashtable records = new Hashtable(2, 2.0f);
  }

  // What was sent under one key to one recipient.
  private static class SendRecord {
    String protocol;
    Date date;
    String xkey;
    FQAN alias;
    boolean sent;
  }

}
