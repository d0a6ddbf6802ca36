/*
 * Runs a thread that handles register requests for the agent registry. It asks the distributor for
 * a mailbox of register messages and turns any request without a sender into the jif form. It then
 * assigns the sender a name under the receiver's domain, records it in both the domain cache and
 * the agent route table, and replies to the new name with the completed request. Receivers without
 * a cache are refused with a sorry. shutDown closes the mailbox to end the loop.
 */
package agent.messaging;

import java.util.StringTokenizer;

class RegistrationService
    extends Thread {

    boolean running;
    FIFO queue;
    String rejectMessage;
    String errorMessage;
    String registerCommand;
    /**
     * Agent route table; each new name is stored here as well as in the receiving domain's cache.
     */
    AddressResolver routes;
    Directory registry;
    Distributor distributor;
    Intercom intercom = null;

    /**
     * Clears running, then closes the mailbox run reads; run stops when dequeue returns null.
     */
    protected void shutDown()
    {
        try {
            intercom.logger.log (
                "RegistrationService going down.");
            running = false;
        } catch (PassThroughException impl) {
            throw impl;
        }
        queue.close_all ();
    }

    public void run()
    {
        
        // running is checked only once, on entry; after that, only closing the mailbox stops the
        // loop.
        if (running) {
            Message registerRequest = null;
            Message registrationMessage = null;
            FQAN newName = null;
            FQAN receiverName = null;
            FQAN senderName = null;
            AddressResolver cache = null;
            Jif registrationRequest = null;
            String relayName = null;
            String agentSocketInfo = null;
            String replyWith = null;
            String ctmp = null;
            int socketSpec = 0;
            // Same subscription form as the listing service: priority 4 with no reply,
            // conversation or thread key, delete and write set, bound 0, and direction RECV.
            queue =
                distributor.
                    dispatch (null, registerCommand, null, 4, true,
                              true, 0, true, false);
            // The outer loop repeats only after an exception; a null from dequeue breaks it.
            while (true) {
                try {
                    while ((registerRequest =
                        (Message) queue.dequeue ()) !=
                           null) {
                        // A request with no sender is in the socket form; its content is rewritten
                        // into a "ci" Jif term and the reply content is later shortened, flagged
                        // by socketSpec for this request only.
                        socketSpec = 0;
                        if (registerRequest.get ("sender") == null) {
                            relayName = null;
                            agentSocketInfo = null;
                            replyWith = null;
                            socketSpec = 1;
                            ctmp =
                                (String) registerRequest.
                                    get ("content");
                            // The tokenizer first skips the text up to a "(", then switches
                            // delimiters: the run up to a space becomes relayName, and the next
                            // two runs up to ':' become replyWith and agentSocketInfo. Delimiter
                            // changes persist, so a later pass splits on ':' throughout. Too few
                            // tokens throw, and the catch below drops the request with no reply.
                            StringTokenizer st =
                                new StringTokenizer (ctmp, "(",
                                                     false);
                            while (st.hasMoreTokens ()) {
                                st.nextToken ();
                                relayName = st.nextToken (" ");
                                replyWith = st.nextToken (":");
                                agentSocketInfo = st.nextToken (":");
                            }
                            registerRequest.
                                put ("sender", relayName);
                            // Built so that field 2 is tcpip, field 3 the colon-joined text and
                            // field 4 the timestamp, as the storeRecord calls below read them.
                            registrationRequest =
                                new Jif ("(ci " + relayName +
                                         " tcpip " + replyWith +
                                         ":" + agentSocketInfo +
                                         " " + intercom.timestamp () + ")");
                            registerRequest.
                                put ("content",
                                     registrationRequest);
                            registerRequest.put ("language", "jif");
                            registerRequest.
                                put ("ontology", "J3Comm");
                            System.out.println (
                                "KRIL! mapping " + ctmp + " to " +
                                registrationRequest.toString ());
                        }
                        receiverName =
                            (FQAN) registerRequest.
                                get ("receiver");
                        cache =
                            registry.getCache (receiverName);
                        // No cache for the receiver means a refusal with rejectMessage, and no
                        // name is assigned.
                        if (cache == null) {
                            registry.
                                sendSorry (registerRequest,
                                           rejectMessage);
                            continue;
                        }
                        registrationRequest =
                            (Jif) registerRequest.
                                get ("content");
                        new FQAN (registrationRequest.
                                      field (1));
                        senderName =
                            (FQAN) registerRequest.
                                get ("sender");
                        // A sender already cached is cleared and keeps its name. Otherwise a
                        // per-local-name counter is used: the first "bob" under "dom" becomes
                        // "bob[0].dom", the next "bob[1].dom".
                        if (cache.isCached (senderName)) {
                            routes.clearEntry (senderName);
                            cache.clearEntry (senderName);
                            newName = senderName;
                        } else {
                            Integer lcount =
                                (Integer)cache.
                                    getDomains ().get (senderName.
                                    localName ());
                            // Counters live in the receiving cache's domains map, so each receiver
                            // numbers its names separately.
                            if (lcount == null)
                                lcount = new Integer (0);
                            else
                                lcount =
                                    new Integer (
                                        lcount.intValue () +
                                        1);
                            cache.
                                domains.put (senderName.localName (),
                                             lcount);
                            newName =
                                new FQAN (senderName.localName () +
                                          "[" +
                                          lcount.toString () +
                                          "]." +
                                          receiverName.toString ());
                        }
                        // Field 1 of the content becomes the assigned name, so the stored record
                        // and the reply both carry it.
                        registrationRequest.
                            set (1, newName.toString (),
                                 true);
                        // Both tables get the same record: fields 2 and 3 of the content and its
                        // field 4 converted by intercom.timestamp.
                        cache.
                            storeRecord (newName,
                                         registrationRequest.
                                             field (2),
                                         registrationRequest.
                                             field (3),
                                         intercom.
                                             timestamp (registrationRequest.
                                              field (4)));
                        routes.
                            storeRecord (newName,
                                         registrationRequest.
                                             field (2),
                                         registrationRequest.
                                             field (3),
                                         intercom.
                                             timestamp (registrationRequest.
                                              field (4)));
                        replyWith =
                            (String) registerRequest.
                                get ("reply-with");
                        // The reply is addressed to the new name, carries the request's reply-with
                        // and has the updated content as its body.
                        registrationMessage =
                            registry.
                                buildMsg ("reply", null,
                                          newName,
                                          "jif", "J3Comm",
                                          replyWith, null,
                                          registrationRequest);
                        // Socket-form senders get the short content (newName receiver) as a plain
                        // string instead of the Jif term.
                        if (socketSpec != 0) {
                            registrationMessage.
                                put (
                                "content",
                                "(" +
                                newName.toString () +
                                " " + receiverName + ")");
                        }
                        intercom.
                            send_message (registrationMessage);
                    }
                    break;
                } catch (Exception ex) {
                    // a failed request does not stop the service
                }
            }
        }
        
        intercom.logger.log (
            "RegistrationService is down.");
    }

    /**
     * Fields and the distributor, registry and route table are set before start, since run reads
     * them at once.
     */
    RegistrationService (Intercom intercom)
    {
        super ();
        distributor = null;
        registry = null;
        routes = null;
        registerCommand =
            new String (
                "(register :language jif :ontology J3Comm)");
        errorMessage =
            "An error occurred while processing your request.";
        rejectMessage =
            "Not accepting registrations for this domain.";
        running = true;
        queue = null;
        this.intercom = intercom;
        distributor = this.intercom.getDistributor();
        registry = this.intercom.getRegistry();
        routes = this.intercom.getAgentTable();
        start ();
    }
}
