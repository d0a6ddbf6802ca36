/*
 * Runs a thread that takes unregistration requests from a Distributor queue and removes either a
 * whole agent or one named address, first from the receiving domain's registry and then from
 * WhitePages. The constructor collects the Directory, Distributor and WhitePages from the Intercom
 * and starts the thread. run opens the queue and loops until it is closed, which critical_stop
 * does through close_all. Each accepted request is acknowledged, and its delivery awaited, before
 * WhitePages is changed.
 */
package J3;

import agent.messaging.FIFO;
import agent.messaging.FQAN;
import agent.messaging.Jif;
import agent.messaging.Message;

/** Gets unregistration requests from clients and processes
 * the updates. */

 class UnRegistrationService
extends Thread {

    Distributor
        distributor = null;

    Directory
        directory = null;

    Intercom
        intercom = null;

    WhitePages
        wp = null;

    /**
     * query is handed to distributor.attend when run opens the queue; err_msg is the text of every
     * error reply.
     */
    String
        query = new String("(unregister :language jif :ontology J3Comm)"),

        err_msg = new String("An error occurred while processing your request.");

    FIFO
        queue = null;

    /**
     * critical_stop clears alive, but run checks it only once on entry, so it only matters if the
     * stop comes before the thread starts.
     */
    boolean
        alive = true;

    //****************************************************************************************

    UnRegistrationService (

        Intercom
            _intercom)
    {
        intercom = _intercom;
        directory = intercom.get_Directory();
        distributor = intercom.get_Distributor();
        wp = intercom.get_WhitePages();
        start();
    }

    protected void critical_stop() {
        intercom.console.log("UnRegistrationService going down.");
            alive = false;
        queue.close_all();
    }

    //****************************************************************************************

    public void run()
    {
        if (alive) {

            FQAN
                applicant = null;

            WhitePages
                registry = null;

            FQAN
                domain = null,
                given_fqan = null;

            Message
                message = null,
                reply = null;

            queue = distributor.attend(null, query, null, 4, true, true, 0, true, false);

            while (true) {
                try {
                    // A null from dequeue means the queue was closed, and it is the only way out
                    // of the loop.
                    if ((message = (Message)queue.dequeue())==null) break;

                    domain = (FQAN)message.get("receiver");

                    // A request sent to a domain that has no registry is rejected with the error
                    // reply.
                    if ((registry = directory.lookup_registry(domain)) == null) {
                        throw new RegisterX();
                    }

                    Jif
                        ci = (Jif)message.get("content");

                    given_fqan = new FQAN(ci.field(1));

                    applicant = (FQAN)message.get("sender");

                    // Arity 1 purges the named agent outright. Arity 3 removes one address, with
                    // fields 2 and 3 in the protocol-then-address order of delete_named_address.
                    // Any other arity is an error.
                    if (ci.arity() == 1) {
                        registry.purge(given_fqan);

                        String
                            rid = (String)message.get("reply-with");

                        reply =
                            directory.buildMsg(
                                "reply",
                                null,
                                applicant,
                                "jif",
                                "J3Comm",
                                rid,
                                null,
                                "(acknowledge)");

                        // The reply's delivery is awaited before the WhitePages purge, so the
                        // WhitePages change always follows the acknowledgement.
                        intercom.await_delivery(intercom.send_message(reply));

                        wp.purge(given_fqan);
                    } else if (ci.arity()==3) {
                        // Only a deletion that the registry reports as done is acknowledged and
                        // then mirrored in WhitePages. Otherwise the request fails like any other.
                        if (registry.delete_named_address(given_fqan, ci.field(2), ci.field(3))) {

                            String
                                rid = (String)message.get("reply-with");

                            reply =
                                directory.buildMsg(
                                    "reply",
                                    null,
                                    applicant,
                                    "jif",
                                    "J3Comm",
                                    rid,
                                    null,
                                    "(acknowledge)");

                            intercom.await_delivery(intercom.send_message(reply));

                            wp.delete_named_address(given_fqan, ci.field(2), ci.field(3));
                        } else {
                            throw new RegisterX();
                        }

                    } else {
                        throw new RegisterX();
                    }

                } catch (Exception e) {
                    // Every exception, RegisterX and a malformed content field alike, is reported
                    // against the offending message, and the loop goes on with the next one.
                    directory.err(message, err_msg);
                }
            }
        }

        intercom.console.log("UnRegistrationService is down.");
    }

}
