package J3;

import agent.messaging.FQAN;
import agent.messaging.FQANX;
import agent.messaging.Jif;
import agent.messaging.JifX;
import agent.messaging.Message;
import agent.messaging.MessageX;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Represents the Directory service.
//
// A Directory keeps a set of virtual agent names and, for each
// of them, a registry of listings ({@link WhitePages}).  Requests
// for domains it does not hold are forwarded as messages to the
// named domain.
class Directory extends Thread {

    private Intercom intercom;
    VMDLatch latch = null;

    private volatile boolean closed = false;

    private WhitePages wp;

    private Hashtable name_set = new Hashtable(6,.5f);
    private FQAN principal_ans_name;     // == domain of principal_agent_name
    private FQAN principal_agent_name;
    private FQAN agent_name;
    private FQAN principal_agent_listing;

    private Distributor distributor;

    private Hashtable domains = new Hashtable(10, 0.6f);

    protected Directory(Intercom _intercom, String _name)
    {
	intercom = _intercom;
	// The latch exists before add_agent_name runs, so the first name is registered with this
	// latch.
	latch = new VMDLatch(intercom);
	wp = intercom.get_WhitePages();
	distributor = intercom.get_Distributor();
	FQAN name = new FQAN();
	// "ans" is kept as it is, and any other name gets ".local" appended. For example, "foo"
	// becomes "foo.local".
	name.parse(_name.equals("ans") ? _name
		   : _name + ".local");
	// The name must be added before set_principal_agent_name, which accepts only names already in
	// name_set.
	add_agent_name(name);
	set_principal_agent_name(name);
	// The listing keeps the original name. register() compares against it to decide whether to
	// switch principals.
	principal_agent_listing = name;
	start();
    }

    protected VMDLatch get_latch()
    {
	return latch;
    }

    // Sets the primary agent name of this directory.  The name
    // must be one of the names this directory has been given.
    protected boolean set_principal_agent_name(FQAN name)
    {
	if( verify_agent_name(name) )
	{
	    principal_agent_name = name;
	    principal_ans_name = name.domain();
	    return true;
	}
	return false;
    }

    // Returns true if <code>name</code> is a virtual name of
    // some local agent, false otherwise.
    protected boolean verify_agent_name(FQAN name)
    {
	// Names are keyed by their string form, so FQANs with the same text count as one name.
	if( name_set.get(name.toString()) == null )
	{
	    return false;
	}
	return true;
    }

    // Adds <code>name</code> to the set of virtual names
    // contained in this directory and creates its registry.
    protected void add_agent_name(FQAN name)
    {
	if( intercom.config("runtime:network:vmd_enabled").equals("true") )
	{
	    if( latch == null )
	    {
		latch = VMD.register(name);
	    }
	    else
	    {
		VMD.register(name, latch);
	    }
	}
	name_set.put(name.toString(), name);
	create_registry(name);
    }

    // Returns the principal agent name of this directory.
    protected FQAN get_principal_agent_name()
    {
	return principal_agent_name;
    }

    // Returns the domain of the principal agent name.
    protected FQAN get_principal_ans_name()
    {
	return principal_ans_name;
    }

    // Returns the name this directory was created with.
    protected FQAN get_principal_agent_listing()
    {
	return principal_agent_listing;
    }

    protected WhitePages lookup_registry(FQAN name)
    {
	return (WhitePages) domains.get(name.toString());
    }

    /**
     * Synchronized so that two callers cannot both create a registry for the same name. If one
     * already exists, the existing registry is kept and null is returned.
     */
    protected synchronized WhitePages create_registry(FQAN name)
    {
	// check to see it does not already exist
	if( domains.get(name.toString()) != null )
	{
	    return null;
	}
	WhitePages registry = new WhitePages(intercom);
	domains.put(name.toString(), registry);
	return registry;
    }

    // Used to get the listings for a domain.  Local registries are
    // read directly; otherwise the domain is asked for them.
    // Returns null if there are no listings.
    protected synchronized Vector registry_listing(FQAN domain)
    {
	Message query = null;
	Message reply = null;
	Vector v = null;
	WhitePages registry = null;
	// A local registry is read directly. Otherwise the domain is asked, and dequeue waits for its
	// reply.
	if( (registry = lookup_registry(domain)) != null )
	{
	    v = new Vector(10, 5);
	    Enumeration e = registry.get_listings();
	    while(e.hasMoreElements())
	    {
		v.addElement(e.nextElement());
	    }
	}
	else
	{
	    // create a directory request...
	    String qstring =
		"(ask-one :receiver " + domain.toString() +
		" :language jif" +
		" :ontology J3Comm" +
		" :content (registry_listing))";
	    try
	    {
		query = new Message(qstring);
	    }
	    catch(MessageX mx)
	    {
		intercom.debug("dir", mx);
		return null;
	    }
	    reply =
	        (Message) distributor.attend(query,
					     null,
					     null,
					     1,
					     false,
					     true,
					     1,
					     true,
					     false).dequeue();
	    v = new Vector();
	    String perf = (String) reply.get("performative");
	    // Any reply other than a tell in jif/J3Comm leaves the vector empty.
	    if( perf.equals("tell") &&
		((String) reply.get("language")).equals("jif") &&
		((String) reply.get("ontology")).equals("J3Comm") )
	    {
		Jif ci = (Jif) reply.get("content");
		try
		{
		    for(int i = 1; i <= ci.arity(); i++)
		    {
			v.addElement(ci.field(i));
		    }
		}
		catch(JifX jx)
		{
		    return null;
		}
	    }
	}
	// An empty listing from either path is returned as null, never as an empty vector.
	if( v.isEmpty() ) return null;
	return v;
    }

    protected Vector get_aliases(FQAN name)
    {
        // not implemented
        return null;
    }

    // Registers this Directory's principal agent name (given by
    // {@link #get_principal_agent_name}).  Returns false if the
    // registration fails.
    protected boolean register(FQAN ans_name)
    {
        return register(principal_agent_name, ans_name);
    }

    // Registers <code>name</code> in the domain given by
    // <code>ans_name</code>.  If this action cannot be
    // performed, returns false.
    protected boolean register(FQAN name, FQAN ans_name)
    {
	intercom.console.log("Registering " + name +
                             " with " + ans_name);
	Message query = null;
	try {

        //get the preferred protocol
        //put preferred contact info in address for the name
        String pprotocol = intercom.config("runtime:network:preferred_protocol");
        
        //check to see if there is no preferred protocol set
        if (pprotocol.equals("")) {
            System.out.println("NO PREFERRED PROTOCOL SET!!!");
            return false;
        }
        
        
        //get preferred contact info
        AddressEnum addressEnum = wp.lookup_addressEnum(principal_agent_listing, pprotocol, false);
	    Address address  = addressEnum.next();
        //end get preferred contact info
        
	    query =
		new Message("(register :receiver " + ans_name.toString() +
			    " :language jif " +
			    " :ontology J3Comm " +
			    " :content " + address.contact_info().toString() + ")");
	}
	catch(MessageX qx)
	{
	    intercom.debug("dir", qx);
	    return false;
	}
	Message reply =
	    (Message) distributor.attend(query,
					 null,
					 null, 1,
					 false, true,
					 1, true, false).dequeue();
	String perf = (String) reply.get("performative");
	// Only a reply in jif/J3Comm counts. Its first content field is the newly assigned name.
	if( perf.equals("reply") &&
	    ((String) reply.get("language")).equals("jif") &&
	    ((String) reply.get("ontology")).equals("J3Comm") )
	{
	    Jif ci = (Jif) reply.get("content");
	    FQAN new_name;
	    try
	    {
		new_name = new FQAN(ci.field(1));
	    }
	    catch(JifX jx)
	    {
		intercom.debug("dir", jx);
		return false;
	    }
	    catch(FQANX fqx)
	    {
		intercom.debug("dir", fqx);
		return false;
	    }
	    add_agent_name(new_name);
	    // The principal name switches only while it is still the original listing, so the first
	    // successful registration takes over.
	    if( get_principal_agent_name().equals(get_principal_agent_listing()) )
	    {
		set_principal_agent_name(new_name);
	    }
	    return true;
	}
	return false;
    }

    // Asks the domain of <code>fqan</code> to unregister it and, on
    // a reply, removes the registry kept for <code>fqan</code>.
    protected boolean unregister(FQAN fqan)
    {
	Message query = null;
	try
	{
	    query = new Message("(unregister :receiver " +
				fqan.domain().toString() +
				" :language jif " +
				" :ontology J3Comm)");
	    query.put("content", new Jif("(fqan \"" + fqan.toString() + "\")"));
	}
	catch(MessageX mx)
	{
	    intercom.debug("dir", mx);
	    return false;
	}
	catch(JifX jx)
	{
	    intercom.debug("dir", jx);
	    return false;
	}
	query.subsumption_mode();
	Message reply = (Message) distributor.attend(query,
					 null,
					 null, 1,
					 true, true,
					 1, true, false).dequeue();
	String perf = (String) reply.get("performative");
	if( perf.equals("reply") )
	{
	    // The local registry is dropped only when a reply performative comes back.
	    domains.remove(fqan.toString());
	    return true;
	}
	return false;
    }

    protected void err(Message msg, String text)
    {
	try
	{
	    // The error is addressed to the original sender and tied to its reply-with id.
	    Message message = new Message("(error :language ascii)");
	    message.put("receiver", msg.get("sender"));
	    message.put("in-reply-to", msg.get("reply-with"));
	    message.put("content", text);
	    intercom.send_message(message);
	}
	catch(MessageX mx)
	{
	    intercom.debug("dir", mx);
	}
    }

    protected void sorry(Message msg, String text)
    {
	try
	{
	    Message message = new Message("(sorry :language ascii)");
	    message.put("receiver", msg.get("sender"));
	    message.put("in-reply-to", msg.get("reply-with"));
	    message.put("content", text);
	    intercom.send_message(message);
	}
	catch(MessageX mx)
	{
	    intercom.debug("dir", mx);
	}
    }

    // Exposes {@link J3.Message} creation for subclasses.
    public Message buildMsg(String perf, FQAN sender, FQAN receiver,
            String language, String ontology, String rid,
            String mid, Object content) throws MessageX
    {
        // Null arguments are left out of the message rather than stored.
        Message msg = new Message("(" + perf + ")");
        if(sender!=null) msg.put("sender", sender);
        if(receiver!=null) msg.put("receiver", receiver);
        if(language!=null) msg.put("language", language);
        if(ontology!=null) msg.put("ontology", ontology);
        if(rid!=null) msg.put("in-reply-to", rid);
        if(mid!=null) msg.put("reply-with", mid);
        if(content!=null) msg.put("content", content);
        return msg;
    } // end of buildMsg


    // Signals that the Directory thread should stop.
    protected void critical_stop()
    {
	closed = true;
    }

    public void run()
    {
	while(true)
	{
	    try
	    {
		// The closed flag is polled once per second, so stopping can take up to a second.
		if( closed ) break;
		sleep(1000);
	    }
	    catch(InterruptedException ie)
	    {
		// An interrupt does not end the loop. Only critical_stop does.
		intercom.console.log("Directory has been interrupted; recovering.");
	    }
	}
	intercom.console.log("Directory services have shut down.");
    } // end of run

}
