/*
 * Tracks the agent's known addresses and a resolver cache for each, and talks to remote
 * directories by sending register, unregister and registry-listing messages through the
 * distributor and reading the performative of the dequeued reply. The constructor names the agent,
 * makes that name known and current, and starts the thread, whose run loop only waits for
 * shutdown. knownFqans holds every address that has been added, and services maps an address
 * string to its resolver, which addKnownFqan creates once per address. A successful register adds
 * the returned address and makes it current only while the current address is still the local one.
 */
package agent.messaging;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps track of known addresses and their resolvers,
 * and registers with remote directories.
 */

class Directory
 extends Thread {

   /**
    * Keyed by the address string; a successful unregister drops the entry here while knownFqans
    * keeps the address.
    */
   private Hashtable services;     // to keep track of cache managers
   private Distributor channel;
   private FQAN localFqan;
   private FQAN defaultFqan;
   private FQAN currentFqan;
   private FQAN currentDomain;
   private Hashtable knownFqans; // to permanently cache
   private AddressResolver cache;
   /**
    * volatile so that a flag set by shutdown from another thread is seen by the run loop on its
    * next pass.
    */
   private volatile boolean stopped = false;
   MessageSlot vmdSession = null;
   private Intercom intercom;

   public void run() {

     while(true) {
       try {
         // The flag is checked once a second, so the thread ends up to about a second after
         // shutdown is called.
         if(stopped == true) {
	     // shutdown called
	     intercom.logger.log("Directory services have shut down.");
	     return;
	 }
	 Thread.sleep(1000);
       }
       catch(InterruptedException e) {
         intercom.logger.log("Directory has been interrupted; recovering.");
       }
     }
   }

   // stops the run loop

   protected void shutdown() {
       stopped = true;
   }


   // builds a message from the given fields; null fields are left out

   public Message buildMsg(String speechAct,
                           	FQAN sender,
		      			FQAN receiver,
				      String language,
				      String ontology,
	                         	String inReplyTo,
				      String replyWith,
	                         	Object content 
                         		)
    throws MessageX {

       // Only the speech act goes into the parsed text and the other fields are put afterwards,
       // e.g. buildMsg("tell", null, r, "jif", null, null, null, c) yields a tell carrying only
       // receiver, language and content.
       Message m = new Message("(" + speechAct + ")");
       if (sender != null)   	m.put("sender", sender);
       if (receiver != null) 	m.put("receiver", receiver);
       if (language != null)  	m.put("language", language);
       if (ontology != null)  	m.put("ontology", ontology);
       if (inReplyTo != null)  	m.put("in-reply-to", inReplyTo);
       if (replyWith != null)  	m.put("reply-with", replyWith);
       if (content != null)    	m.put("content", content);
       return m;
   }


   // apologies that the request cannot be fulfilled

   protected void sendSorry(Message m, String reason) {
     try {
       // The reply goes back to the original sender and is tied to its reply-with id; a MessageX
       // while building or sending is logged, not thrown.
       Message reply = new Message("(sorry :language ascii)");
       reply.put("receiver", m.get("sender"));
       reply.put("in-reply-to", m.get("reply-with"));
       reply.put("content", reason);
       intercom.send_message(reply);
     }
     catch(MessageX e) {
       intercom.logException("dir", e);
     }
   }

   /**
    * Same as sendSorry but with the error performative.
    */
   protected void sendError(Message m, String reason) {
     try {
       Message reply = new Message("(error :language ascii)");
       reply.put("receiver", m.get("sender"));
       reply.put("in-reply-to", m.get("reply-with"));
       reply.put("content", reason);
       intercom.send_message(reply);
     }
     catch(MessageX e) {
       intercom.logException("dir", e);
     }
   }


   protected boolean unregister(FQAN fqan) {

     Message m = null;
     try {
       // Sent to the domain of the address, not to the address itself.
       m = new Message("(unregister :receiver "
                              + fqan.domain().toString()
                              + " :language jif "
                              + " :ontology J3Comm)");

      Jif content = new Jif("(fqan \"" + fqan.toString() + "\")");
      m.put("content", content);
    }
    catch(MessageX e) {
      intercom.logException("dir", e);
      return false;
    }
    catch(JifX e) {
      intercom.logException("dir", e);
      return false;
    }

    Hashtable ans_response = null;
    m.subsumption_mode();
    ans_response = (Message) channel.dispatch(m,
                                    null,
                                    null,
                                    1,
                                    true,
                                    true,
                                    1,
                                    true,
                                    false).dequeue();

    String performative = (String) ans_response.get("performative");

    // Only a reply performative counts as success; it drops the resolver for the address from
    // services, but knownFqans still holds the address, so isKnown stays true.
    if(performative.equals("reply")) {
      services.remove(fqan.toString());
      return true;
    }

    else // error
        return false;

  }

   protected boolean register(FQAN source, FQAN target) {

    intercom.logger.log("Registering " + source + " with " + target);
    Message m = null;
    try {
      String s_protocol =
                 intercom.config("runtime:network:preferred_protocol");
      // bullet-proofing if things are not initialised accurately
      if(s_protocol.equals("")) {
        System.out.println("NO PREFERRED PROTOCOL SET!!!");
        return false;
	}
      // The local address's contact record for that protocol supplies the descriptor that is
      // inlined as the message content.
      ContactRecord myContact =
                cache.openRecords(localFqan,
                                       s_protocol,
                                       false).getRecord();
      m = new Message("(register :receiver "
                              + target.toString()
                              + " :language jif "
                              + " :ontology J3Comm "
                              + " :content " + myContact.getDescriptor().toString()
                              + ")");
    }
    catch(MessageX e) {
      intercom.logException("dir", e);
      return false;
    }

    Hashtable ans_response = null;
    ans_response = (Message) channel.dispatch(m,
                                    null,
                                    null,
                                    1,
                                    false,
                                    true,
                                    1,
                                    true,
                                    false).dequeue();

    String performative = (String) ans_response.get("performative");

    // Success needs a reply in jif with the J3Comm ontology; field 1 of its content is parsed as
    // the registered address, and a field that fails to parse makes the call return false.
    if(performative.equals("reply") &&
       ((String) ans_response.get("language")).equals("jif") &&
       ((String) ans_response.get("ontology")).equals("J3Comm")) {

        Jif content = (Jif) ans_response.get("content");
	  FQAN regAs;
	  try {
	    regAs = new FQAN(content.field(1));
	  }
	  catch(JifX e) {
          intercom.logException("dir", e);
          return false;
        }
        catch(FQANX e) {
          intercom.logException("dir", e);
          return false;
        }
        // Must come before setCurrent, which refuses addresses that are not in knownFqans.
        addKnownFqan(regAs);   // cache new fqan in knownFqans
	  // Only an agent still on its local address switches to the new one; an agent already
	  // registered elsewhere keeps its current address.
	  if(getCurrentFqan().equals(getLocalFqan()))
	  	setCurrent(regAs);
        return true;
    }

    else {
      return false;
    }
  }

  // registers the current fqan with the given domain

  protected boolean registerWith(FQAN domain) {
    // Uses the current address, not the local one, as the source.
    return register(currentFqan, domain);
  }

   protected Vector listRegistry(FQAN addrIn) {
     return null;
    }

   /**
    * When a local resolver exists for the address, its keys answer the request without any
    * message; otherwise the remote directory is asked with an ask-one registry_listing.
    */
   protected synchronized Vector fetchListing(FQAN addr) {

    Message m = null;
    Jif content = null;
    Hashtable ans_response = null;
    Vector aliases = null;
    AddressResolver cache = null;

    if((cache = getCache(addr)) != null) {
      aliases = new Vector(10, 5);
      Enumeration e = cache.keys();
      while(e.hasMoreElements()) {
        aliases.addElement(e.nextElement());
      }
    }
    else {

      String listingCommand = "(ask-one"
           			   + " :receiver " + addr.toString()
                                 + " :language jif"
                                 + " :ontology J3Comm"
                                 + " :content (registry_listing))";
      try {
        m = new Message(listingCommand);
      }
      catch(MessageX e) {
        intercom.logException("dir", e);
        return null;
      }

      ans_response = (Message) channel.dispatch(m,
                                    null,
                                    null,
                                    1,
                                    false,
                                    true,
                                    1,
                                    true,
                                    false).dequeue();

      aliases = new Vector();
      String performative = (String) ans_response.get("performative");
      // Only a jif/J3Comm tell is read, and its fields are taken from 1 to arity, e.g. arity 3
      // gives fields 1, 2 and 3 in that order. Any other answer leaves the list empty.
      if(performative.equals("tell") &&
         ((String) ans_response.get("language")).equals("jif") &&
         ((String) ans_response.get("ontology")).equals("J3Comm")) {
        content = (Jif) ans_response.get("content");
        try {
          int loop = 1;
          while(loop <= content.arity()) {
           aliases.addElement(content.field(loop));
           loop++;
         }
        }
        catch(JifX e) {
          return null;
        }
      }
    }

    // An empty listing, whether local or remote, yields null rather than an empty vector.
    if(aliases.isEmpty()) {
      return null;
    }
    else
      return aliases;
    }


    /**
     * Returns null when the address already has a resolver, so a repeated call keeps the first
     * one.
     */
    protected synchronized AddressResolver createCache(FQAN addr) {
      if(services.get(addr.toString()) != null)
        return null;
      else  {
        AddressResolver resolver = new AddressResolver(intercom);
        services.put(addr.toString(), resolver);
        return resolver;
      }
    }

    protected AddressResolver getCache(FQAN addr) {
        return (AddressResolver) services.get(addr.toString());
    }



    protected FQAN getLocalFqan() {
        return this.localFqan;
    }

    protected FQAN getCurrentDomain() {
	  return currentDomain;
    }


    protected FQAN getCurrentFqan() {
        return currentFqan;
    }

    protected void addKnownFqan(FQAN fqan) {

       // The VMD client is told only when the config enables it: with no session yet, one is
       // started with this address; otherwise the address joins the existing session.
       if(intercom.config("runtime:network:vmd_enabled").equals("true")) {
         if(vmdSession == null) {
           vmdSession = VmdClient.start(fqan);
         }
         else {
	     VmdClient.addAddress(fqan, vmdSession);
         }
       }
      // Keyed by string, so adding the same address twice keeps one entry and one resolver.
      knownFqans.put(fqan.toString(), fqan);
      createCache(fqan);
    }

    protected boolean isKnown(FQAN fqan) {
      if(knownFqans.get(fqan.toString()) == null)
	  return false;
      else
	  return true;
    }

    protected boolean setCurrent(FQAN addr) {
      // An unknown address is refused and leaves the current address and domain unchanged.
      if(!isKnown(addr)) return false;
      this.currentFqan = addr;
      this.currentDomain = addr.domain();
      return true;
    }

  protected MessageSlot getVmd() {
    return vmdSession;
  }


   protected Directory(Intercom intercom, String agentName) {

	 this.intercom = intercom;
	 vmdSession = new MessageSlot(intercom);
       this.cache = intercom.getAgentTable();
	 this.channel = intercom.getDistributor();
       knownFqans = new Hashtable(6, 0.5f);
	 services = new Hashtable(10, 0.6f);

       FQAN name = new FQAN();
       // Only the name ans is taken as it is; any other name gets .local appended, e.g. agent x
       // becomes x.local.
       if(agentName.equals("ans")) {
           name.parse(agentName);
       } else {
           name.parse(agentName + ".local");
       }
	 // Order matters: the name must be known before setCurrent accepts it, and the thread starts
	 // only after every field is set.
	 addKnownFqan(name);
	 setCurrent(name);
	 localFqan = name;
	 start();
    }
}
