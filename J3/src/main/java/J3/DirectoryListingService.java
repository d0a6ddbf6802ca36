/*
 * Answers registry listing requests on a background thread that the constructor starts. It asks
 * the distributor for a queue of incoming ask-one messages whose content is (registry_listing).
 * For each request it gets the listing for the receiver domain from the intercom, turns the
 * request's content into a tuple of those entries, and sends a tell back to the sender, or a sorry
 * when the tuple is empty. critical_stop clears the alive flag and closes the queue, which ends
 * the run loop.
 */
package J3;

import agent.messaging.FIFO;
import agent.messaging.FQAN;
import agent.messaging.Jif;
import agent.messaging.Message;

import java.util.Vector;

class DirectoryListingService extends Thread
{

    Intercom intercom = null;
    Directory directory = null;
    Distributor distributor = null;
    final String embed = "(registry_listing)";
    final String error =
	"An error occurred while processing your request.";
    final String query = "(ask-one :language jif " +
	                 ":ontology J3Comm " +
	                 ":content " + embed + ")";

    boolean alive = true;
    FIFO queue = null;

    protected DirectoryListingService(Intercom _intercom)
    {
        intercom = _intercom;
        directory = intercom.get_Directory();
        distributor = intercom.get_Distributor();

        this.start();
    }

    protected void critical_stop()
    {
	intercom.console.log("DirectoryListingService going down.");
	alive = false;
        this.queue.close_all();
    }

    public void run()
    {
        FQAN applicant = null;
	FQAN domain = null;
	Message message = null;
	Jif ci = null;
        if (alive)
	{
	    queue = distributor.attend(null, query, null, 4,
                true, true, 0, true, false);
            while(true)
            {
                try
		{
		    while((message = (Message) queue.dequeue()) != null)
		    {
			// got a directory listing request
			ci = (Jif) message.get("content");
			domain = (FQAN) message.get("receiver");
			Vector v = intercom.registry_listing(domain);
			// Reuses the request's own content Jif: it is made a list, filled with the entries,
			// then made a tuple again before its arity is checked.
			ci.make_list();
			for(int i = 0; i < v.size(); i++)
			{
			    ci.add( (String) v.elementAt(i), true);
			}
			ci.make_tuple();
 			applicant = (FQAN) message.get("sender");
			String rid = (String) message.get("reply-with");
			if( ci.arity() == 0 )
			{
			    directory.sorry(message, "Unable to provide an address.");
			}
			else
			{
			    intercom.send_message(
			        directory.buildMsg("tell", null, applicant,
			            "jif", "J3Comm", rid, null, ci));
			} // end if
		    } // end while
		    // the queue has been closed
		    break;
                }
                catch(Exception x)
		{
		    // Any failure answers the current message with an error, and the outer loop goes back
		    // to reading the same queue.
		    directory.err(message, error + x);
                }
	    }
        } // end if
	intercom.console.log("DirectoryListingService is down.");
    } // end of run
}
