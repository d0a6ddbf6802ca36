/*
 * Runs a thread that answers registry listing queries. On start it asks the distributor for a
 * mailbox matching ask-one registry_listing requests. It turns each query's content into the
 * records the intercom lists for the query's receiver and answers the sender with a tell, or with
 * a sorry when the result is empty. shutDown closes that mailbox to end the loop.
 */
package agent.messaging;

import java.util.Vector;

class DirectoryListingService
    extends Thread {

    boolean running;
    FIFO queue;
    final String listingRequest;
    final String errorMessage;
    final String registryQuery;
    Directory registry;
    Distributor distributor;
    Intercom intercom = null;

    /**
     * Closing the mailbox is how run is stopped; its loop ends when dequeue returns null.
     */
    protected void shutDown()
    {
        
        intercom.logger.log (
            "DirectoryListingService going down.");
        running = false;
        queue.close_all ();
    }

    public void run()
    {
        
        if (running) {
            Message pendingQuery = null;
            Jif agentRecords = null;
            Vector remoteCache = null;
            Message replyMessage = null;
            FQAN replyTo = null;
            FQAN relayName = null;
            String replyWith = null;
            // Priority 4 adds no reply, conversation or thread key, and sending without receiving
            // makes the template require direction RECV. Delete and write are set with a bound of
            // 0. This one FIFO is read for every query.
            queue = distributor.dispatch (null, listingRequest, null, 4, true, true,
                                          0, true, false);
            while (true) {
                try {
                    // The outer loop repeats only after an exception: the failed query gets an
                    // error reply and reading resumes. A null from dequeue breaks out for good.
                    while ((pendingQuery =
                        (Message) queue.dequeue ()) !=
                           null) {
                        agentRecords =
                            (Jif) pendingQuery.get ("content");
                        relayName =
                            (FQAN) pendingQuery.
                                get ("receiver");
                        remoteCache =
                            intercom.registry_listing (relayName);
                        // The query's own content Jif is rebuilt in place as a list of the
                        // returned strings and then made a tuple, so it becomes the reply content.
                        agentRecords.make_list ();
                        for (int i = 0; i < remoteCache.size (); i++)
                            agentRecords.add (
                                (String) remoteCache.elementAt (
                                       i), true);
                        agentRecords.make_tuple ();
                        replyTo =
                            (FQAN) pendingQuery.get ("sender");
                        replyWith =
                            (String) pendingQuery.
                                get ("reply-with");
                        // Arity 0 after the rebuild is answered with a sorry rather than an empty
                        // tell.
                        if (agentRecords.arity () == 0) {
                            registry.
                                sendSorry (pendingQuery,
                                           "Unable to provide an address.");
                        } else {
                            replyMessage =
                                registry.
                                    buildMsg ("tell", null, replyTo,
                                              "jif", "J3Comm",
                                              replyWith, null,
                                              agentRecords);
                            intercom.
                                send_message (replyMessage);
                        }
                    }
                    break;
                } catch (Exception ex) {
                    registry.
                        sendError (pendingQuery,
                                   errorMessage + ex);
                }
            }
        }
        
        intercom.logger.log ("DirectoryListingService is down.");
    }

    /**
     * Fields are set and registry and distributor fetched before start, because run uses them at
     * once.
     */
    protected DirectoryListingService(Intercom intercom)
    {
        super ();
        registry = null;
        distributor = null;
        registryQuery = "(registry_listing)";
        errorMessage =
            "An error occurred while processing your request.";
        listingRequest =
            "(ask-one :language jif :ontology J3Comm :content (registry_listing))";
        running = true;
        queue = null;
        this.intercom = intercom;
        registry = this.intercom.getRegistry();
        distributor = this.intercom.getDistributor();
        start ();
    }
}
