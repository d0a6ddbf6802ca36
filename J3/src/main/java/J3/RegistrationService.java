package J3;

import agent.messaging.FIFO;
import agent.messaging.FQAN;
import agent.messaging.Jif;
import agent.messaging.Message;

import java.util.StringTokenizer;

/**
 * Answers register requests by assigning a new name under the receiving domain and storing the
 * contact info both in the domain's registry and in the local WhitePages.
 */
class RegistrationService extends Thread {

  Intercom intercom = null;
  Directory directory = null;
  Distributor distributor = null;
  WhitePages wp = null;

  final String query = "(register :language jif :ontology J3Comm)";

  final String reject = "Not accepting registrations for this domain.";

  boolean alive = true;

  FIFO queue = null;

  // Starts from the constructor, so all fields are set before start().
  RegistrationService(Intercom _intercom) {
    intercom = _intercom;
    distributor = intercom.get_Distributor();
    directory = intercom.get_Directory();
    wp = intercom.get_WhitePages();
    start();
  }

  // Clearing alive before closing the queue lets run end once dequeue returns null.
  protected void critical_stop() {
    intercom.console.log("RegistrationService going down.");
    alive = false;
    queue.close_all();
  }

  public void run() {
    if(alive) {
      Message message = null;
      Message reply = null;
      FQAN new_name = null;
      FQAN domain = null;
      FQAN applicant = null;
      WhitePages registry = null;
      Jif ci = null;
      String relay = null;
      String socket_info = null;
      String rid = null;
      String ctmp = null;
      int socket_form = 0;
      // Priority 4 with delete and no delivery bound keeps the subscription open for every
      // matching register message.
      queue = 
        distributor.attend(null, query, null, 4, true, true, 0, true, false);
      while(true) {
        try {
          while((message = (Message) queue.dequeue()) != null) {
            // A request with no sender is in the socket form; its content is rewritten into a
            // "ci" Jif term and the reply content is later shortened, flagged by socket_form for
            // this request only.
            socket_form = 0;
            if(message.get("sender") == null) {
              relay = null;
              socket_info = null;
              rid = null;
              socket_form = 1;
              ctmp = (String) message.get("content");
              StringTokenizer st = new StringTokenizer(ctmp, "(", false);
              while(st.hasMoreTokens()) {
                st.nextToken();
                // Each nextToken changes the delimiter, so the name ends at a space, the
                // reply-with part at the first colon and the socket part at the next colon.
                relay = st.nextToken(" ");
                rid = st.nextToken(":");
                socket_info = st.nextToken(":");
              }
              message.put("sender", relay);
              ci = new Jif("(ci " + relay + " tcpip " + rid + ":" + socket_info + 
                           " " + intercom.timestamp() + ")");
              message.put("content", ci);
              message.put("language", "jif");
              message.put("ontology", "J3Comm");
              System.out.println("KRIL! mapping " + ctmp + " to " + ci.toString());
            }
            domain = (FQAN) message.get("receiver");
            registry = directory.lookup_registry(domain);
            // A receiver domain with no registry does not accept registrations.
            if(registry == null) {
              directory.sorry(message, reject);
              continue;
            }
            ci = (Jif) message.get("content");
            new FQAN(ci.field(1));
            applicant = (FQAN) message.get("sender");
            // An applicant already listed is purged and keeps its name. Otherwise a
            // per-local-name counter is used: the first "bob" under "dom" becomes "bob[0].dom",
            // the next "bob[1].dom".
            if(registry.verify_name(applicant)) {
              wp.purge(applicant);
              registry.purge(applicant);
              new_name = applicant;
            } else {
              Integer lcount = (Integer) registry.index().get(applicant.localName());
              if(lcount == null) lcount = Integer.valueOf(0);
              else lcount = Integer.valueOf(lcount.intValue() + 1);
              registry.index.put(applicant.localName(), lcount);
              new_name = new FQAN(applicant.localName() + "[" + lcount.toString() + "]." + 
                                  domain.toString());
            }
            ci.set(1, new_name.toString(), true);
            registry.add_address(new_name, ci.field(2), ci.field(3), 
                                 intercom.timestamp(ci.field(4)));
            wp.add_address(new_name, ci.field(2), ci.field(3), 
                           intercom.timestamp(ci.field(4)));
            rid = (String) message.get("reply-with");
            reply = directory.buildMsg("reply", null, new_name, "jif", "J3Comm", 
                                       rid, null, ci);
            // In socket form the reply content is replaced by "(new_name receiver)".
            if(socket_form != 0) 
              reply.put("content", "(" + new_name.toString() + " " + domain + ")");
            intercom.send_message(reply);
          }
          // Leaves the loop only when dequeue returns null; any exception goes back to
          // dequeuing.
          break;
        } catch(Exception e) {
          // a failed request does not stop the service
        }
      }
    }
    intercom.console.log("RegistrationService is down.");
  }

}
