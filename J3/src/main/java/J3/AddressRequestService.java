/*
 * Thread that answers contact-info queries: it registers the query pattern with the Distributor,
 * then for each incoming message resolves the subject name's domain to a WhitePages registry and
 * replies with every cached address of that subject across its cached protocols. Unknown domains
 * get a sorry reply; any other failure gets an error reply and the loop continues. The thread
 * starts itself in the constructor.
 */
package J3;

import agent.messaging.FIFO;
import agent.messaging.FQAN;
import agent.messaging.FQANX;
import agent.messaging.Jif;
import agent.messaging.Message;

import java.util.Vector;

class AddressRequestService extends Thread {

  Intercom intercom = null;
  Directory directory = null;
  Distributor distributor = null;

  final String embed = "(contact_info ?name ?protocol ?address ?timestamp)";

  final String error = "An error occurred while processing your request.";

  final String query = 
    "(ask-all :language jif" + 
    " :ontology J3Comm" + 
    " :content " + embed + ")";

  boolean alive = true;

  FIFO queue = null;

  protected AddressRequestService(Intercom _intercom) { 
    intercom = _intercom;
    directory = intercom.get_Directory();
    distributor = intercom.get_Distributor();
    start();
  }

  protected void critical_stop() {
    intercom.console.log("AddressRequestService going down.");
    alive = false;
    queue.close_all();
  }

  public void run() {
    FQAN applicant = null;
    WhitePages registry = null;
    AddressEnum addressEnum = null;
    Address address = null;
    FQAN subject = null;
    Message message = null;
    Jif list = null;
    Jif ci = null;
    if(alive) {
      queue = 
        distributor.attend(null, query, null, 4, true, true, 0, true, false);
      while(true) {
        try {
          message = (Message) queue.dequeue();
          // A null from dequeue is the only way out of the loop.
          if(message == null) break;
          ci = (Jif) message.get("content");
          subject = new FQAN(ci.field(1));
          // A name without a domain is thrown as FQANX so the catch below sends the error reply.
          if(subject.domain() == null) throw new FQANX();
          registry = directory.lookup_registry(subject.domain());
          if(registry == null) {
            directory.sorry(message, "Wrong host for requested domain.");
            continue;
          }
          // -1 requests a variable-length tuple
          list = new Jif("address_list", 
                                    -1);
          // Each protocol's enumerator yields live addresses before the rest, so the reply lists
          // them in that order per protocol.
          Vector p = registry.lookup_cached_protocols(subject);
          String protocol = null;
          for(int i = -1; ++i < p.size() ;) {
            protocol = (String) p.elementAt(i);
            addressEnum = 
              registry.lookup_cached_addressEnum(subject,
                                                 protocol);
            if(addressEnum != null)
              while((address = addressEnum.next()) != null) 
                list.add(address.contact_info());
          }
          list.make_tuple();
          applicant = (FQAN) message.get("sender");
          // The request's reply-with id is echoed in the tell so the asker can pair reply and
          // request.
          String rid = (String) message.get("reply-with");
          if(list == null) {
            directory.sorry(message,
                               "Unable to provide an address."); 
          } else {
            intercom.
              send_message(directory.
                               buildMsg("tell", null, applicant, "jif", 
                                        "J3Comm", rid, null, 
                                        list));
          }
        } catch (Exception e) {
          // Replies with the fixed error text plus the exception.
          directory.err(message, error + e);
        }
      }
    }
    intercom.console.log("AddressRequestService is down.");
  }

}
