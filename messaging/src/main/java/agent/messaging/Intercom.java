package agent.messaging;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  * Agent runtime: reads the configuration and runs naming, conversations
  * and message dispatching.
  */
public class Intercom extends Thread {
    
    /** released once run() has finished setting up */
    private Semaphore startSignal;
    
    /** the string pointing to the configuration file */
    private String configPath;
    
    /** the agent name passed to the constructor */
    private String requestedName;
    
    private DirectoryListingService registrar;
    
    private EventChannel eventChannel;
    
    DefaultConversationList defaultConversations;
    
    private AnsListener ansListener;
    
    private RegistrationService ansServer;
    
    /** an agent table to track known agents and their addresses and protocols */
    private AddressResolver agentTable;
    
    /** the conversation and thread ids of each message id */
    private Hashtable messageIds;
    
    /** reader for the configuration file */
    private Jif configReader;
    
    protected Namespace conversationThreadLabel;
    protected Namespace conversationLabel;
    
    /** a boolean marking whether or not the Intercom has a critical stop pending */
    private volatile boolean stopRequested;
    
    /** the interned agent name */
    private String agentName;
    
    protected Logger logger; 
    
    private Router threadTable;
    
    /** a boolean marking whether or not all subthreads are stopped */
    private boolean finished;
    
    /** registered threads, keyed by their toString() */
    private Hashtable threads;
    
    private Distributor distributor;
    
    /** the FQAN registry manager for the Agent */
    private Directory registry;
    
    private MessageDispatcher dispatcher;
    
    /** created when runtime:path:bypass_conversations is true */
    FIFO bypassFifo;
    
    Version version;
    
    Tcpip2Service tcpipService2;
    
    TcpipService tcpipService = null;
    
    /** Returns the configuration value for the key, preferring an
     * agent-specific entry "local:<agent>:<key>". */
    public String config(String key) {
	String value = null;
	// Agent-specific entries come first: for agent "bob", the key "k" is looked up as
	// "local:bob:k".
	String newkey = "local:" + agentName + ":" + key; // agent-specific override
	value = configReader.key(newkey);
	if (value == "")
	    value = configReader.key(key);
	return value;
    }
 
    protected Message receiveMessage(Message m) {
	// Blocks in dequeue(). If the returned FIFO's sink closes, the result is null.
	return (Message) distributor.dispatch(m, null, null, 1, true, true, 1, true, false).dequeue();
    }
    
    public Message attend(Message m) {
	return (Message) distributor.dispatch(m, null, null, 5, false, true, 1, true, false).dequeue();
    }
      
      public FIFO attend(Message m, String template, String replyWith, 
	      int priority, boolean delete, boolean write,
	      int deliveryBound, boolean sending, boolean receiving, FIFO mailbox) {
	  return distributor.dispatch(m, template, replyWith, priority, 
		  delete, write, deliveryBound, sending, receiving,
		  mailbox);
      }
    
    public FIFO attend(Message m, String template, String replyWith,
			int priority, boolean delete, boolean write,
			int deliveryBound, boolean sending, boolean receiving) {
	return distributor.dispatch(m, template, replyWith, priority,
			       delete, write, deliveryBound, sending,
			       receiving);
    }
    
    public void unpause() {
	defaultConversations.unpause();
    }
    
    public void pause() {
	defaultConversations.pause();
    }
	
    /** removes a default conversation from the list of default
     * conversations */
    public boolean remove_default_conversation(Conversation defaultConversation) {
	return defaultConversations.remove(defaultConversation);
    }
	
    /** removes all default conversations */
    public void clear_default_conversations() {
	defaultConversations.clear();
    }
	
    /** adds a default conversation to the list of default conversations */
    public void add_default_conversation(Conversation newDefaultConversation) {
	defaultConversations.add(newDefaultConversation);
    }
    
    protected boolean canSetPrincipal(String newPrincipal) {
	boolean succeed = true;
	try {
	    FQAN fqan = new FQAN(newPrincipal);
	    succeed = registry.setCurrent(fqan);
	} catch (FQANX fqanx) { succeed = false; }
	return succeed;
    }
    
    /**
     * Returns true or false depending on whether the agent name given
     * as the paramter is valid or not.
     */
    protected boolean isAgentNameValid(String a) {
	boolean succeed = true;
	try {
	    FQAN fqan = new FQAN(a);
	    succeed = registry.isKnown(fqan);
	} catch (FQANX fqanx) { succeed = false; }
	return succeed;
    }
    
    /**
     * Removes an agent/domain from the Intercom's FQAN registry.
     *
     * @param root the FQAN string to unregister the agent/domain
     * under
     *
     */
    protected boolean canUnregister(String root) {
	boolean result = true;
	try {
	    result = registry.unregister(new FQAN(root));
	} catch (FQANX fqanx) { result = false; }
	return result;
    }
    
    /**
     * Attempts to register the Agent with the string suggestion provided
     * as the parameter, and returns true or false depending on whether
     * or not the registration succeeded.
     *
     * @param suggestion the FQAN string to attempt to register the
     * agent with
     */
    protected boolean canRegister(String suggestion)  {
	boolean succeed = true;
	try {
	    succeed = registry.registerWith(new FQAN(suggestion));
	} catch (FQANX fqanx) { succeed = false; }
	return succeed;
    }
    
    /**
     * Attempts to register the Agent with the string suggestion provided
     * as the first parameter, under the parent domain provided as the
     * second parameter.
     *
     * @param suggestion the FQAN string to attempt to register the
     * agent with
     * @param parentDomain the FQAN string to attempt to register the
     * agent/domain under
     */
    protected boolean canRegisterUnder(String suggestion, String parentDomain)  {
	boolean succeed = true;
	try {
	    succeed = registry.register(new FQAN(suggestion), new FQAN(parentDomain));
	} catch (FQANX fqanx) { succeed = false; }
	return succeed;
    }
    
    public Vector registry_listing(String domain) {
	try {
	    FQAN f = new FQAN(domain);
	    return registry.fetchListing(f);
    	} catch (FQANX fqanx) { return null; }
    }

    /**
     * Return a listing of the agent/domains under the
     * parent domain provided as an FQAN object.
     */
    public Vector registry_listing(FQAN parent) {
	return registry.fetchListing(parent);
    }
    
    /**
     * Removes an agent/domain from the Intercom's FQAN registry.
     *
     * @param root an FQAN object which references the agent/domain to
     * unregister
     */
    public boolean unregister(FQAN root) {
	return registry.unregister(root);
    }
    
    /**
     * Attempts to register the Agent with the suggestion provided
     * as the parameter, and returns true or false depending on whether
     * or not the registration succeeded.
     *
     * @param suggestion an FQAN object which references the agent/domain to
     * register under
     */
    public boolean register(FQAN suggestion)  {
	return registry.registerWith(suggestion);
    }
    
    /**
     * Attempts to register the Agent with the suggestion provided
     * as the first parameter, under the parent domain provided as the
     * second parameter.
     *
     * @param suggestion an FQAN object which references the agent/domain to
     * register under
     * @param parentDomain an FQAN object which represents the parent
     * domain under which to register this agent
     */
    public boolean register(FQAN suggestion, FQAN parentDomain)  {
	return registry.register(suggestion, parentDomain);
    }
    
    public FQAN get_principal_ans_name() {
	return registry.getCurrentDomain();
    }
    
    public FQAN get_principal_agent_name() {
	return registry.getCurrentFqan();
    }
    
    /**
     * Returns true or false depending on whether the agent name given
     * as the parameter is valid or not.
     */
    public boolean verify_agent_name(FQAN name) {
	return registry.isKnown(name);
    }
    
    public boolean set_principal_agent_name(FQAN newPrincipalName) {
	return registry.setCurrent(newPrincipalName);
    }
    
    public void await_delivery(String msgId) {
        threadTable.await_delivery(msgId);
    }
    
    protected String dispatchMessage(Message message) {
        defaultConversations.deliver(message, false);
        return (String) message.get("reply-with");
    }
    
    protected Message prepareMessage(Message message) {
        if (message.get("sender") == null)
            message.put("sender", get_principal_agent_name());
        
        if (message.get("receiver") == null)
            return null;
        
        // Every message gets a fresh id from the thread table, recorded under "SEND" just below.
        String messageId = threadTable.nextMessageId();
        message.put("reply-with", messageId);
        
        threadTable.setDirection(messageId, "SEND");
        
        return message;
    }
    
    /**
     * Serializes id assignment and delivery across caller threads.
     */
    public synchronized String send_message(Message m, String key) {
        m = prepareMessage(m);
        // A message without a receiver is not sent and has no id.
        if (m == null) return null;
        String messageReplyWith = (String) m.get("reply-with");
        dispatchMessage(m);
        return messageReplyWith;
    }
    
    public String send_message(Message m) {
        return send_message(m, null);
    }
    
    /**
     * Stops all the Intercom's registered threads.
     */
    protected void stopThreads() {
	Task t;
	String key;
	for (Enumeration e = threads.keys(); e.hasMoreElements(); ) {
	    key = (String) e.nextElement();
	    t = (Task) threads.get(key);
	    logger.log("Stopping cthread " + t.toString());
	    // Only requests a stop; it does not wait for the thread to end.
	    t.requestStop();
	}
    }
    
    /**
     * Removes a thread from the Intercom's list
     * of active threads.  This command does not
     * actually stop the indicated thread; that is
     * the job of stopThreads().
     *
     * @param t the thread to remove from the list of active threads
     */
    protected void removeThread(Task t) {
	if (threads.containsKey(t.toString()))
	    threads.remove(t.toString());
    }
    
    /**
     * Adds a thread to the Intercom's list of
     * active threads.
     * 
     * @see #stopThreads() 
     * @see #removeThread(Task) 
     *
     * @param t the thread to add to the list of active threads
     */
    protected void addThread(Task t) {
	// Threads are keyed by toString(), so two threads with the same string form replace each
	// other.
	threads.put(t.toString(), t);
    }
    
    /**
     * Writes an entry to the logger if the config file for the Agent
     * enables the given debug state.
     *
     * To enable logging from a certain debug State, add the following line
     * to your Agent's config file:
     *
     * debug:print:<state_name> true
     * 
     * @param debugState The name of the current Intercom method being debugged
     * @param message A message to write to the log file
     */
    protected void debugLog(String debugState, String message) {
	// Logs only when the configured value is exactly "true".
	if (!config("debug:print:" + debugState).equals("true"))
	    return;
	logger.log(message);
    }
    
    /**
     * Logs the message of an Exception through debugLog.
     *
     * To enable logging from a certain debug State, add the following line
     * to your Agent's config file:
     *
     * debug:print:<state_name> true
     * 
     * @param debugState The name of the current Intercom method being debugged,
     *                   which provided this exception
     * @param e An exception to log
     */
    protected void logException(String debugState, Exception e) {
	debugLog(debugState, e.getMessage());
    }
    
    /**
     * Indicates a critical issue which should be printed out regardless of Agent
     * configuration settings.
     *
     * @param message the String message to print
     */
    public void stderr(String message)  {
	logger.log(message);
    }
    
    /**
     * Indicates a critical issue which should be printed out regardless of Agent
     * configuration settings.
     */
    public void stderr(Exception e)  {
	stderr(e.getMessage());
    }
    
    protected void setConversationId(String key, String value) {
	if (key == null) return;
	ConfigEntry c = (ConfigEntry) messageIds.get(key);
	if (c == null) {
	    // Entries are created lazily with both values null; setting one half leaves the other
	    // unchanged.
	    c = new ConfigEntry(null, null);
	    messageIds.put(key, c);
	}
	c.conversationId = value;
    }
    
    protected String getConversationId(String key) {
	if (key == null) return null;
	ConfigEntry c = (ConfigEntry) messageIds.get(key);
	// Returns null both for an unknown key and for a half that was never set.
	if (c == null) return null;
	else return c.conversationId;
    }
    
    protected void setThreadId(String key, String value) {
	if (key == null) return;
	ConfigEntry c = (ConfigEntry) messageIds.get(key);
	if (c == null) {
	    c = new ConfigEntry(null, null);
	    messageIds.put(key, c);
	}
	c.threadId = value;
    }
    
    protected String getThreadId(String key) {
	if (key == null) return null;
	ConfigEntry c = (ConfigEntry) messageIds.get(key);
	if (c == null) return null;
	else return c.threadId;
    }
    
    protected void markStopping() {
	stopRequested = true;
    }
    
    /** converts raw timestamp strings to their Date form */
     public Date timestamp(String raw) {
	 Date d = null;
	 try {
	     // Uses the default-locale date-time format, the same one timestamp(Date) writes. A parse
	     // failure is logged under "int", and null is returned.
	     d = DateFormat.getDateTimeInstance().parse(raw);
	 } catch (ParseException e) {
	     logException("int", e);
	 }
	 return d;
    }
     
     /** converts a Date to its string form; the current time if none is given */
     public String timestamp(Date d) {
	// A null date formats the current time.
	return DateFormat.getDateTimeInstance().format(d != null ? d : this.timestamp());
    }
     
     public Date timestamp() {
	return new Date();
    }
    
    public String get_agent_name() {
	return agentName;
    }
    
     /**
     * internName is used to get the unique string constant for a string
     * that is equivalent to the parameter string.
     *
     * param string the String to return a unique string constant for
     */
    protected String internName(String string) {
	    if (string == null) return null;
	    // Equal names share one interned String instance.
	    return string.intern();
    }
    
    /**
     * putThread is a wrapper on Router.setWorker to store
     * a thread under a message id.
     *
     * param msgId The String key to store the thread under
     * param thread The thread to store
     */
    protected void putThread(String msgId, Task thread) {
	threadTable.setWorker(msgId, thread);
    }
    
    /**
     * getThread is a wrapper on Router.getWorker to retrieve
     * the thread stored under a message id.
     *
     * param msgId The String key to retrieve the thread from
     */
    protected Task getThread(String msgId) {
	return threadTable.getWorker(msgId);
    }
    
    public void critical_stop() {
	// Only sets the flag; the run() loop performs the shutdown within about a second.
	stopRequested = true;
    }
    
    protected void routeMessage(Message m) {
	dispatcher.deliver(m);
    }
    
    public void log(String str) {
	logger.log(str);
    }
    
    public FIFO get_bypass() {
	return bypassFifo;
    }
    
    protected Router getThreadTable() { return threadTable; }
    
    protected Distributor getDistributor() { return distributor; }
    
    protected DefaultConversationList getDefaultConversations() {
	return defaultConversations;
    }
    
    protected MessageDispatcher getDispatcher() { return dispatcher; }
    
    protected Directory getRegistry() {
	return registry;
    }
    
    protected AddressResolver getAgentTable() {
	return this.agentTable;
    }
    
    public void run() {
	
	// A setup that fails (an unreadable config, say) still releases the constructor.
	try {
	VmdClient.attach(this);
	
	// Must come before any config() call, including the logger choice just below.
	configReader = Jif.JifReader(this.configPath);
	
	if (config("debug:print:console").equals("true"))
	    logger = new AgentConsole(this, agentName, true);
	else 
	    logger = new ConsoleLog(this, agentName);
	
	// Bypass and default conversations are chosen by separate exact matches. A value other than
	// "true" or "false" gives neither a bypass FIFO nor default conversations.
	if (config("runtime:path:bypass_conversations").equals("true"))
	    bypassFifo = new FIFO();
	
	this.conversationLabel = new Namespace("Conversation");
	threadTable = new Router();
	
	distributor = new Distributor(this);
	
	agentTable = new AddressResolver(this);
	
	registry = new Directory(this, agentName);
	
	defaultConversations = new DefaultConversationList(this);
	
	// load the default conversations listed in the config
	if (config("runtime:path:bypass_conversations").equals("false")) {
	    // Indices run from 1 to getNum inclusive, giving keys such as "runtime:conversations:[1]".
	    for (int i = 1; i <= configReader.getNum("runtime:conversations"); i++) {
		String key = "runtime:conversations:[" + i + "]";
		String value = configReader.key(key);
		Conversation defaultConversation = new Conversation(this, value);
		if (defaultConversation == null)
			System.out.println("Conversation failed to load!");
		else
		    defaultConversations.add(defaultConversation);
	    }
	}
	// Conversations are unpaused only after all configured ones have been added.
	defaultConversations.unpause();
	
	dispatcher = new MessageDispatcher(this);
	
	if (config("runtime:ans_enabled").equals("true")) {
	    ansServer = new RegistrationService(this);
	    ansListener = new AnsListener(this);
	    eventChannel = new EventChannel(this);
	    registrar = new DirectoryListingService(this);
	}
	
	// preload the agent records listed in the config
	for (int i = 1; true; i++) {
	    // Preloading stops at the first index with an empty name. With _1 and _2 present and _3
	    // missing, _4 is never read.
	    String name = config("runtime:network:agents:_" + i + ":name");
	    if (name.equals(""))
		break;
	    String protocol = config("runtime:network:agents:_" + i + ":protocol");
	    String address = config("runtime:network:agents:_" + i + ":address");
	    try {
		agentTable.storeRecord(new FQAN(name), protocol, 
				address, new Date());
	    } catch (FQANX fqanx) { logger.log("Bad FQAN - not preloading " + name); }
	}
	
	// if local principal, attempt to register the principal in the preferred subdomain
	if (registry.getCurrentFqan().depth() > 0) {
	    String domainName = config("runtime:network:preferred_subdomain");
	    try {
		registry.register(registry.getCurrentFqan(), new FQAN(domainName));
	    } catch (FQANX fqanx) { logger.log("Unable to register!!!  Starting anyway..."); }
	}
	
	// Releases the constructor blocked at startSignal.P(), so all setup above is complete before
	// the constructor returns.
	} finally {
	startSignal.V(); // the thread has started!  Tell the Agent.
	}
	
	while (!finished) {
	    try {
		// The stop flag is polled once a second. An interrupt is only logged and does not end the
		// loop.
		Thread.sleep(1000);
	    } catch (InterruptedException e) {
		logException("int", e); // log that an exception occurred
	    }
	    if (stopRequested) {
	        logger.log("Intercom answers all stop.");
		// Shutdown starts with the distributor. ANS parts are stopped only if they were created, and
		// the logger is stopped last.
		distributor.close();
		registry.shutdown();
		dispatcher.shutdown();
		if (ansServer != null)
		    ansServer.shutDown();
		if (ansListener != null)
		    ansListener.shutdown();
		if (eventChannel != null)
		    eventChannel.shutdown();
		logger.critical_stop();
		finished = true;
	    }
	}
    }
    
    public Intercom(String agentName, String configPath) {
	tcpipService2 = null;
	version = null;
	threads = new Hashtable(20, 10);
	finished = false;
	stopRequested = false;	
	conversationLabel = null;
	conversationThreadLabel = new Namespace("ConversationThread");
	configReader = null;
	messageIds = new Hashtable(20, 10);
	agentTable = null;
	ansServer = null;
	ansListener = null;
	defaultConversations = null;
	eventChannel = null;
	registrar = null;
	
	this.requestedName = agentName;
	this.configPath = configPath;
	// Created before start() so that run() can release it.
	startSignal = new Semaphore(0,1);
	// Set before start(), since run() uses the name for config lookups and the logger.
	this.agentName = internName(requestedName);
	this.start();
	// run() releases startSignal once its setup has ended, even when the setup failed.
	startSignal.P();
    }
    
    public Intercom() {
	// Uses an empty configuration path.
	this("anonymous", "");
    }    
    
    /** Starts an agent: java agent.messaging.Intercom <agent-name> <config-url> */
    public static void main(String[] argv) {
	new Intercom(argv[0], argv[1]);
    }
    
}
