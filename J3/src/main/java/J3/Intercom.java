package J3;

import agent.messaging.FIFO;
import agent.messaging.FQAN;
import agent.messaging.FQANX;
import agent.messaging.Jif;
import agent.messaging.Message;
import agent.messaging.Semaphore;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
This implementation of Intercom is intended for use in conversational agent interactions
and to support the intercom_proxy.
<p>
Agents which make use of the Intercom interface obey normative rules of social interaction
as represented by normative conversations.  The Intercom agent also implements various
control service available to other agents through the encoding of control conversations.
@see MessageHandler
@see Message
@see Conversation
@see FQAN
@see FIFO
*/

public class Intercom extends Thread
{
 TcpipService tcpipService = null;
 Tcpip2Service tcpip2Service = null;
 Version version = null;

 FIFO bypass;

  private boolean closed;

 private Switchboard switchboard;

 private Directory directory;
 private Distributor distributor;
 private Hashtable running_conversations;
 private PostLog postLog;

 protected Console console;

 private String agentName;

 private volatile boolean all_stop = false;

 protected Namespace all_conversations = null;

 protected Namespace all_conversation_threads = new Namespace("ConversationThread");

 private Jif config = null;

 private Hashtable msgDB;

 private WhitePages wp;

 private RegistrationService reg_svc;
 private UnRegistrationService unreg_svc;
 MessageHandler messageHandler;

 private AddressRequestService addreq_svc;
 private DirectoryListingService dir_svc;

 private String name;
 private String config_file;
 private Semaphore ready;

 /**
Create a default Intercom agent. 
 */
 public Intercom()
 {
  // Default agent named "anonymous" with an empty configuration file name.
  this("anonymous", "");
 }

 /**
Start an agent: java J3.Intercom <agent-name> <config-url>
 */
 public static void main(String[] argv)
 {
  new Intercom(argv[0], argv[1]);
 }

 /**
Create an Intercom agent with a given name and configuration information.
@param name The name of the agent (FQAN format).
@param config_file Filename of the agent's Jif configuration file.
 */
 public Intercom(String name, String config_file)
 {
  super();

  // Load factor 10 lets the table hold 200 entries (20 * 10) before it rehashes.
  running_conversations = new Hashtable(20, 10.0f);
  closed = false;

  msgDB = new Hashtable(20, 10.0f);

  wp = null;

  reg_svc = null;
  unreg_svc = null;
  messageHandler = null;

  addreq_svc = null;
  dir_svc = null;

  this.name = name;
  this.config_file = config_file;
  // Starts with no permits, so the P() below blocks until run() calls V().
  ready = new Semaphore(0, 1);

  // Set before start() because run() calls config(), which builds the "local:<agentName>:" key
  // prefix from this field.
  agentName = normalize_agent_name(name);

  // Start the agent thread and wait until it is ready...
  start();
  // The constructor returns once run() has ended its setup and called ready.V(), even when the
  // setup failed.
  ready.P();
 }

 /**
Thread run method.
 */
 public void run()
 {
  // A setup that fails (an unreadable config, say) still lets the launcher proceed.
  try {
  VMD.set_intercom(this);

   // Read in the requested Jif
   config = Jif.JifReader(config_file);

  // The console is created before the other services because debug(), log() and stderr() all write
  // to it.
  if (config("debug:print:console").equals("true"))
   console = new JConsole(this, agentName, true);
  else
   console = new NullConsole(this, agentName);

  // The bypass FIFO exists only when this key is exactly "true"; otherwise get_bypass() returns
  // null.
  if (config("runtime:path:bypass_conversations").equals("true"))
   bypass = new FIFO();

  // Initialize Conversation Dispatch Tables
  all_conversations = new Namespace("Conversation");

  // Initialize Post Logs...
  postLog = new PostLog();

  // Initialize Communications/Transport/Delivery
  distributor = new Distributor(this);

  // Address book of known agents...
  wp = new WhitePages(this);

  // Initialize Directory Agent...
  directory = new Directory(this, agentName);

  messageHandler = new MessageHandler(this);

  // Default conversations load only when the key is exactly "false"; any other value, including
  // empty, loads none.
  if (config("runtime:path:bypass_conversations").equals("false"))
  {
   // Load Internally-Defined Conversations default on load
   for (int i=1; i <= config.getNum("runtime:conversations"); i++)
   {
    // Entries are 1-based, e.g. "runtime:conversations:[1]" up to getNum("runtime:conversations").
    String s = "runtime:conversations:[" + i + "]";
    String key = config.key(s);
    Conversation conv = new Conversation(this, key);
    if (conv == null)
    {
     System.out.println("Conversation failed to load!");
    }
    else
    {
     messageHandler.add_default_conversation(conv);
    }
   }
  }

  // Go!
  messageHandler.unpause();

  switchboard = new Switchboard(this);

  // Initialize IA services at this point
  // to avoid race condition wherein system
  // attempts to listen for on the ANS registration
  // complete whilst switchboard is still not listening...

  if (config("runtime:ans_enabled").equals("true"))
  {
    reg_svc = new RegistrationService(this);
    unreg_svc = new UnRegistrationService(this);
    addreq_svc = new AddressRequestService(this);
    dir_svc = new DirectoryListingService(this);
  }

  // preload the white pages with known agents
  // whose addresses we can look up...

  String s;
  // Preloading stops at the first index with an empty name, so with _1, _2 and _4 defined only _1
  // and _2 are loaded.
  for (int i=1; !(s = config("runtime:network:agents:_" + i + ":name")).equals(""); i++)
  {
   String protocol =
    config("runtime:network:agents:_" + i + ":protocol");
   String address =
    config("runtime:network:agents:_" + i + ":address");
   try
   {
    // A bad FQAN skips only this agent; the loop goes on to the next index.
    wp.add_address(new FQAN(s), protocol, address, new Date());
   }
    catch (FQANX e)
     {
      console.log("Bad FQAN - not preloading " + s);
     }
  }

  // If our agent name is "local" or "default"
  // don't try to register with an ANS

  if (directory.get_principal_agent_name().depth() > 0)
  {
   String ans_name = config("runtime:network:preferred_subdomain");

   try
   {
    // A failed registration is only logged; startup still reaches ready.V().
    directory.register(directory.get_principal_agent_name(), new FQAN(ans_name));
   }
    catch (FQANX e)
     {
      console.log("Unable to register!!!  Starting anyway...");
     }
   }

  } finally {
  // Let the launcher proceed...
  ready.V();
  }

  // Go!
  while (!closed)
  {
   try
   {
    // The stop flag is polled once a second, so an all stop takes effect up to about a second
    // after it is requested.
    sleep(1000);
   }
    catch (InterruptedException e)
     {
      debug("int", e);
     }

   // The system ends as a result of an explicit
   // all stop request...

   if (all_stop)
   {
    console.log("Intercom answers all stop.");
    // Transport, directory and switchboard stop before the IA services; the console stops last so
    // it can still show earlier output.
    distributor.critical_stop();
    directory.critical_stop();
    switchboard.critical_stop();

    // IA services only exist when the ANS is enabled
    if (reg_svc != null)
     reg_svc.critical_stop();
    if (unreg_svc != null)
     unreg_svc.critical_stop();
    if (addreq_svc != null)
     addreq_svc.critical_stop();

    // Close window last...
    console.critical_stop();

    // Ends the loop, and with it this thread.
    closed = true;
   }
  }
 }

  protected WhitePages get_WhitePages()
  {
   return wp;
  }

  protected Directory get_Directory()
  {
   return directory;
  }

  protected Switchboard get_Switchboard()
  {
   return switchboard;
  }

  protected MessageHandler get_MessageHandler()
  {
   return messageHandler;
  }

  protected Distributor get_Distributor()
  {
   return distributor;
  }

  protected PostLog get_PostLog()
  {
   return postLog;
  }

  public FIFO get_bypass()
  {
   return bypass;
  }

  public void log(String s)
  {
   console.log(s);
  }

  protected void deliver_direct(Message msg)
  {
   switchboard.deliver_direct(msg);
  }

 public void critical_stop()
 {
  // Only raises the flag; the shutdown itself runs in the run() loop.
  all_stop = true;
 }

 protected ConversationThread get_conversation_thread_for_key(String key)
 {
  return postLog.get_conversationThread(key);
 }

 protected void set_conversation_thread_for_key(String key, ConversationThread thread)
 {
  postLog.set_conversationThread(key, thread);
 }


  /**
   Return the normalized agent name

   @param name agent name
   @return normalized agent name
   */
  protected String normalize_agent_name(String name)
  {
    if (name == null)
      return null;
    // Equal names yield the same pooled String instance; null passes through unchanged.
    return name.intern();
  }


  /**
  Return the agent's name.
@return The agent's name.
   */
   public String get_agent_name()
   {
    return agentName;
   }

   /**
Return a timestamp for the current time.
@return A timestamp for the current time.
   */
   public Date timestamp()
   {
    return new Date();
   }

   /**
Return a timestamp formatted date.
@return A timestamp formatted for the date provided.
   */
   public String timestamp(Date d)
   {
    // A null date formats the current time. The default locale format is used, so
    // timestamp(String) reads it back under the same locale.
    return DateFormat.getDateTimeInstance().format(d == null ? timestamp() : d);
   }

   /**
Return a Date formatted for the date provided.
@param ts A timestamp formatted for a date.
@return The date.
   */
   public Date timestamp(String ts)
   {
    try
    {
     // Unparsable text returns null after a debug note under the "int" key.
     return DateFormat.getDateTimeInstance().parse(ts);
    }
     catch(ParseException e)
     {
      debug("int", e);
     }
     return null;
   }

   /**
Cause the Intercom agent to perform an <em>all stop</em>.
   */
   protected void all_stop()
   {
    all_stop = true;
   }

   /**
Returns the Conversation ID (cid) belonging to the specified message.
@param sid Session ID of a conversation.
@return The cid of the given conversation.
   */
   protected String get_cid(String sid)
   {
    if (sid == null)
      return null;
    // Null for a null sid or a sid that has no record.
    msgInfo mi = (msgInfo) msgDB.get(sid);
    if (mi == null)
      return null;
    return mi.cid;
   }

   /**
Set the Conversation ID (cid) for the specified message.
@param sid Session ID of message to update.
@param cid CID to set into the SID.
   */
   protected void set_cid(String sid, String cid)
   {
    if (sid == null)
      return;
    msgInfo mi = (msgInfo) msgDB.get(sid);
    if (mi == null)
    {
     // The first set for a sid creates an empty record. cid and tid share that record, so setting
     // one leaves the other as it was.
     mi = new msgInfo(null, null);
     msgDB.put(sid, mi);
    }
    mi.cid = cid;
   }

   /**
Return the reply To message ID (tid) for the specified message.  Typically used
to return the SID of an original message given an SID of a reply message.
@param sid Session ID of target conversation
@return TID of the given conversation
   */
   protected String get_tid(String sid)
   {
    if (sid == null)
      return null;
    msgInfo mi = (msgInfo) msgDB.get(sid);
    if (mi == null)
      return null;
    return mi.tid;
   }

   /**
Set the reply To message ID (tid) for the specified message.  Typically used to
provide tying original message and reply into a message pair.
@param sid Session ID of target conversation.
@param tid TID for the provided message.
   */
   protected void set_tid(String sid, String tid)
   {
    if (sid == null)
      return;
    msgInfo mi = (msgInfo) msgDB.get(sid);
    if (mi == null)
    {
     mi = new msgInfo(null, null);
     msgDB.put(sid, mi);
    }
    mi.tid = tid;
   }

   /**
Report an exception and its message to the console.
@param e Exception from which to get message to display.
   */
   public void stderr(Exception e)
   {
    // A null exception message is passed on to console.log as is.
    stderr(e.getMessage());
   }

   /**
Report a message text to the console.
@param msg Message to report to the console.
   */
   public void stderr(String msg)
   {
    console.log(msg);
   }

   /**
Report an exception if debugging is turned on.
@param key Keyword to identify this error and used to decide if
messages should be printed.
@param e Exception to print if appropriate.
   */
   protected void debug(String key, Exception e)
   {
    debug(key, e.getMessage());
   }

   /**
Report a message if debugging is turned on.
@param key Keyword to identify this message and used to decide if
messages should be printed.
@param message End message to be printed if debugging enabled.
   */
   protected void debug(String key, String message)
   {
    String command = "debug:print:" + key;
    // For example, key "tcp" reads "debug:print:tcp"; only the exact value "true" prints, and a
    // per-agent local key takes precedence.
    String value = config(command);
    if (value.equals("true"))
     console.log(message);
   }

   /**
Record a running ConversationThread.
@param cthread ConversationThread to be recorded.
   */
   protected void add_conversation_thread(ConversationThread cthread)
   {
    // Keyed by toString(); a second thread with the same string replaces the first.
    running_conversations.put(cthread.toString(),cthread);
   }

   /**
Remove a running ConversationThread from the record.
@param cthread ConversationThread to be removed.
   */
   protected void delete_conversation_thread(ConversationThread cthread)
   {
    if(running_conversations.containsKey(cthread.toString()))
      running_conversations.remove(cthread.toString());
   }

   /**
End all ongoing conversations.
   */
   protected void stop_all_conversations()
   {
    Enumeration e = running_conversations.keys();
    String cthread_key;
    ConversationThread cthread;
    while(e.hasMoreElements())
    {
     cthread_key = (String) e.nextElement();
     cthread = (ConversationThread) running_conversations.get(cthread_key);
     console.log("Stopping cthread " + cthread.toString());
     // Only signals end of input; entries stay in the table until delete_conversation_thread()
     // removes them.
     cthread.end_of_input();
    }
   }

  /**
Send a message.
<p>
The message is filled out with a default sender if it is missing, and a fresh
sid is assigned.
<p>
The sid will be used as an index into the post log for synchronization of ongoing
conversations.
@param message Message to send.
@return Unique SID of the prepared message.
  */
   public String send_message(Message message)
   {
    return send_message(message, null);
   }

/**
 * Synchronized, so sid allocation and hand-off run as one step per Intercom and concurrent sends
 * are serialized.
 */
public synchronized String send_message(Message message, String protocol)
{
 message = prepare_message(message);
 // A message without a receiver is not sent and has no sid.
 if (message == null) return null;

 // returns the SID associated with this message...
 String sid = (String) message.get("reply-with");

 // now we give the message to an external entity
 dispatch_message(message);

 return sid;
}

// Fills in the sender and a fresh sid and marks the
// message as outgoing in the post log.

protected Message prepare_message(Message message)
{
  // The sender defaults to the principal agent name only when the message has none.
  if (message.get("sender") == null)
   message.put("sender", get_principal_agent_name());
  // Without a receiver, no key is requested and nothing is logged.
  if (message.get("receiver") == null)
   return null;

  // request_key hands a key to the caller prior to
  // incrementing the serial private counter for the
  // postlog object.  Note that this key is incremental but
  // non-deterministic!  Subsequent operations can produce
  // different sequencings, but within the given set of
  // transactions the mappings will be consistent.
  // Any caller-supplied reply-with is replaced, and every call draws a new key.
  String sid = postLog.request_key();

  // Here the sid is created and set in the message.
  message.put("reply-with", sid);

  // and the direction is set to send before the
  // message is transmitted...
  postLog.set_direction(sid, "SEND");

  return message;
}

protected String dispatch_message(Message message)
{
  // Outgoing messages go through the same handler entry point as incoming ones.
  messageHandler.handle_incoming_message(message, false);
  return (String) message.get("reply-with");
}

  public void await_delivery(String sid)
  {
    postLog.await_delivery(sid);
  }

   /**
Set the Agent's name to the given name.
@param name FQAN agent name to set.
   */
   public boolean set_principal_agent_name(FQAN name)
   {
    return directory.set_principal_agent_name(name);
   }

   /**
Verify that the Agent's name matches the given name.
@param name FQAN agent name to verify.
   */
   public boolean verify_agent_name(FQAN name)
   {
    return directory.verify_agent_name(name);
   }

   /**
Return the real name of the Agent.
@return Agent FQAN name of agent.
   */
   public FQAN get_principal_agent_name()
   {
    return directory.get_principal_agent_name();
   }

   /**
Return the Agent Name Server that the agent is registered on.
@return Agent Name Server FQAN.
   */
   public FQAN get_principal_ans_name()
   {
    return directory.get_principal_ans_name();
   }

  /**
Initiate a registration conversation with an Agent Name Server to
register a named agent on the ANS having a given name.
@param name The name of the agent to be registered.
@param ans_name The name of the ANS on which to register the agent.
@return False if request format error or True if the request is processed.
  */
  public boolean register(FQAN name, FQAN ans_name)
  {
    return directory.register(name, ans_name);
  }

  /**
Initiate a registration conversation with an Agent Name Server to
register the current agent having a given name.
@param ans_name The name of the ANS on which to register the agent.
@return False if request format error or True if the request is processed.
*/
  public boolean register(FQAN ans_name)
  {
    return directory.register(ans_name);
  }

  /**
Initiate an unregistration conversation with an Agent Name Server to
unregister a named agent having a given name.
@param name The name of the agent to be unregistered.
@return False if request format error or True if the request is processed.
  */
  public boolean unregister(FQAN name)
  {
    return directory.unregister(name);
  }

  /**
Initiate a directory listing conversation with an Agent Name Server to
get a listing of agents with a given name registered on the ANS.
@param name The name of the agents of interest.
@return A vector of agent names as Strings or null if the request is not processed.
  */
  public Vector registry_listing(FQAN name)
  {
    return directory.registry_listing(name);
  }

  /**
Initiate a directory listing conversation with an Agent Name Server to
get a listing of agents with a given name registered on the ANS.
@param name The name of the agents of interest.
@return A vector of agent names as Strings or null if the request is not processed.
  */
  public Vector registry_listing(String name)
  {
    try
    {
     return directory.registry_listing(new FQAN(name));
    }
     catch (FQANX e)
      {
       // A malformed name gives null, the same result as an unprocessed request.
       return null;
      }
  }

  /**
Initiate a registration conversation with an Agent Name Server to
register on the ANS a named agent having a given name.
@param name The name of the agent to be registered.
@param ans_name The name of the ANS on which to register the agent.
@return False if request format error or True if the request is processed.
  */
  protected boolean register(String name, String ans_name)
  {
    boolean result = true;
    try
    {
     result = directory.register(new FQAN(name), new FQAN(ans_name));
    }
     catch (FQANX e)
     {
      // A malformed FQAN returns false without contacting any ANS.
      result = false;
     }
     return result;
  }

  /**
Initiate a registration conversation with an Agent Name Server to
register the current agent having a given name.
@param ans_name The name of the ANS on which to register the agent.
@return False if request format error or True if the request is processed.
*/
  protected boolean register(String ans_name)
  {
    boolean result = true;
    try
    {
     result = directory.register(new FQAN(ans_name));
    }
     catch (FQANX e)
     {
      result = false;
     }
     return result;
  }

  /**
Initiate an unregistration conversation with an Agent Name Server to
unregister a named agent having a given name.
@param name The name of the agent to be unregistered.
@return False if request format error or True if the request is processed.
  */
  protected boolean unregister(String name)
  {
    boolean result = true;
    try
    {
     result = directory.unregister(new FQAN(name));
    }
     catch (FQANX e)
     {
      result = false;
     }
    return result;
  }

  /**
Query the status of an Agent having an FQAN name.
@param name The name of the agent to be queried
@return True if the agent is verified to be alive, false otherwise
  */
  protected boolean verify_agent_name(String name)
  {
    boolean result = true;
    try
    {
     result = directory.verify_agent_name(new FQAN(name));
    }
     catch (FQANX e)
     {
      result = false;
     }
     return result;
  }

  /**
Set the agent's unique FQAN name.
@param name FQAN name of agent.
@return True if the agent is unique on the ans, false otherwise.
  */
  protected boolean set_principal_agent_name(String name)
  {
    boolean result = true;
    try
    {
     result = directory.set_principal_agent_name(new FQAN(name));
    }
     catch (FQANX e)
     {
      result = false;
     }
     return result;
  }

  /**
Add a conversation to the intercom's default set of active conversations.
@param c Conversation to add.
  */
  public void add_default_conversation(Conversation c)
  {
    messageHandler.add_default_conversation(c);
  }

  /**
Remove all active conversations from the intercom's default set.
  */
  public void clear_default_conversations()
  {
    messageHandler.clear_default_conversations();
  }

  /**
Remove the specified conversation from the intercom's default set.
@param c Conversation to remove.
  */
  public boolean remove_default_conversation(Conversation c)
  {
    return messageHandler.remove_default_conversation(c);
  }

  /**
Pause the intercom's MessageHandler, leaving all active conversations on their current course.
  */
  public void pause()
  {
    messageHandler.pause();
  }

  /**
Unpause the intercom's MessageHandler process so that messages will be processed.
  */
  public void unpause()
  {
    messageHandler.unpause();
  }

  /**
Attend a message (e.g: watching for specified message)
@param msg Name of message agent is attending.
@param template Message template used in attending message reception.
@param sid Session ID of desired message.
@param priority Priority of this message to attend.
@param delete flag set if message removed from queue as processed
@param write flag set if message should be written to through
@param life The life of the message stored in the queue
@param in - is "in" conversation allowed ?
@param out - is "out" conversation allowed ?
@return A FIFO queued with results of attending process.
   */
   public FIFO attend(Message msg, String template, String sid, int priority, boolean delete, boolean write, int life, boolean in, boolean out)
   {
    return distributor.attend(msg, template, sid, priority, delete, write, life, in, out);
   }

   /**
Attend a message (e.g: watching for specified message)
@param msg Name of message agent is attending.
@param template Message template used in attending message reception.
@param sid Session ID of desired message.
@param priority Priority of this message to attend.
@param delete flag set if message removed from queue as processed
@param write flag set if message should be written to through
@param life The life of the message stored in the queue
@param in - is "in" conversation allowed ?
@param out - is "out" conversation allowed ?
@param queue FIFO to populate with
@return A FIFO queued with results of attending process.
   */
   public FIFO attend(Message msg, String template, String sid, int priority, boolean delete, boolean write, int life, boolean in, boolean out, FIFO queue)
   {
    return distributor.attend(msg, template, sid, priority, delete, write, life, in, out, queue);
   }

   /**
Synchronously attend a message:
forcing synchronous receive of a message.
@param msg Message to attend to.
@return Message attended or null if error or timeout.
   */
   public Message attend(Message msg)
   {
    // Priority 5 and delete=false; sys_attend below differs only in priority 1 and delete=true.
    FIFO server = distributor.attend(msg, null, null, 5, false, true, 1, true, false);
    return (Message) server.dequeue();
   }


   // forces a synchronous receive of a message
   protected Message sys_attend(Message msg)
   {
    FIFO server = distributor.attend(msg, null, null, 1, true, true, 1, true, false);
    return (Message) server.dequeue();
   }

   /**
Return the J3 config value for a given key.
@param key Key of the J3 config field of interest.
   */
   public String config(String key)
   {
    String rval = null;

    // For example, agent "alpha" and key "runtime:ans_enabled" first try
    // "local:alpha:runtime:ans_enabled", then fall back to the shared key.
    String localRoot = "local:" + agentName + ":" + key;

    if ((rval = config.key(localRoot)) == "")
    {
     rval = config.key(key);
    }

    return rval;
   }

}
