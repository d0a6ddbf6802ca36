package agent.messaging;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

/**
 * TCP/IP transport that exchanges messages over Connections, keeping a cache of open
 * connections. Mode 1 sends messages as text ("tcpip"), mode 2 as serialized objects ("tcpip2").
 */
class TransportService implements TransportProtocol {

  Intercom intercom;
  boolean initialized = false;
  int protocol = 1;              // transport mode; init accepts only "1" or "2"
  MHInterface handler = null;    // fast track handler, if enabled
  ConnectionListener listener;
  FIFO inbox = new FIFO();       // received message texts, for fetch()
  String serviceAddress;
  int preferredPort = 0;         // 0: any port
  Hashtable connections = new Hashtable();
  Semaphore connectionLock = new Semaphore(1);   // guards connections and connectionCount
  String name = null;
  int connectionCount = 0;

  /**
   * Lets the Connections hand received messages straight to the handler.
   */
  public void express_enable(MHInterface mh) {
    handler = mh;
  }

  /**
   * Reads preferred_port and transport_mode from the configuration expression, e.g.
   * (config (preferred_port "4700") (transport_mode "1")).
   */
  public boolean init(String text) {
    Jif config;
    try {
      config = new Jif(text);
    } catch (JifX e) {
      return false;
    }

    String port = config.key("preferred_port");
    // Absent or empty keeps 0, any port. A non-numeric value throws NumberFormatException out of
    // init.
    if (!(port == null || port.equals("")))
      preferredPort = Integer.parseInt(port);

    String mode = config.key("transport_mode");
    // Anything but "1" or "2" returns false and leaves initialized false.
    if (mode.equals("1")) {
      protocol = 1;
    } else if (mode.equals("2")) {
      protocol = 2;
    } else {
      return false;
    }

    // Only a valid mode gets here; after a failed init protocol_name() and address() are null.
    initialized = true;

    if (protocol == 1) {
      name = "tcpip";
    } else if (protocol == 2) {
      name = "tcpip2";
    }

    return true;
  }

  public String protocol_name() {
    if (!initialized)
      return null;

    return name;
  }

  public boolean start_service() {
    // start_service needs a successful init, and bind must have supplied the intercom first.
    if (!initialized)
      return false;

    // bind() must come first: the listener takes the intercom here.
    listener = new ConnectionListener(intercom, preferredPort, inbox, this, handler, protocol, this);

    // The address is taken from the listener, so address() stays null until the service is
    // started.
    serviceAddress = listener.address();

    return true;
  }

  public void bind(Intercom ic) {
    intercom = ic;
  }

  /**
   * Stops accepting connections.
   */
  public boolean stop_service() {
    // Only pauses the listener. The inbox stays open, so fetch still returns what was already
    // received.
    listener.pause();

    return true;
  }

  /**
   * Stops listening and closes the inbox.
   */
  public boolean shutdown() {
    listener.terminate();

    // Closed after the listener has stopped, so no new text arrives in a closed inbox.
    inbox.close_all();

    return true;
  }

  /**
   * Takes the next received message text out of the inbox.
   */
  public String fetch() {
    return (String) inbox.dequeue();
  }

  public String address() {
    if (!initialized)
      return null;

    return serviceAddress;
  }

  /**
   * Sends the message to "host:port", or over the cached connection named by a label
   * "jackal_connection:N". Each failure (no connection, a ConnectionException, an IOException on
   * send) counts as one attempt; after 3 the result is null.
   * @return The label of the connection used.
   */
  public String send_message(Message msg, String transportAddress) {
    int attempts = 0;
    int maxAttempts = 3;

    Endpoint address;
    try {
      // A bad address fails at once, without using any of the three attempts.
      address = new Endpoint(intercom, transportAddress);
    } catch (ConnectionException e) {
      intercom.debugLog("tcp", "Bad address in send: " + e);
      return null;
    }

    Connection connection;

    intercom.debugLog("tcp", "Beginning connection attempts for: " + transportAddress);

    while (true) {
      // Counted before the check: passes 1 to 3 try to send, and the fourth returns null.
      ++attempts;
      if (attempts > maxAttempts)
        return null;

      intercom.debugLog("tcp", "Connection attempt # " + attempts);

      try {
        connection = getConnection(intercom, address, inbox, true, handler, protocol);
        // Null comes back only for an uncached "jackal_connection" label. Retrying gives the same
        // null, so all attempts are spent.
        if (connection == null)
          continue;
      } catch (ConnectionException e) {
        intercom.debugLog("tcp", "Communication exception in send: " + e);
        // the socket could not be opened; try again
        continue;
      }

      try {
        connection.sendRaw(msg);
      } catch (IOException e) {
        intercom.debugLog("tcp", "Exception from low-level send: " + e);
        continue;
      }

      intercom.debugLog("tcp", "Returning from top level send.");

      // Passing this label back as the address later reuses the same cached connection.
      return connection.label();
    }
  }

  /**
   * Returns the cached connection named by the address, dropping it if it is dead, or opens a new
   * one. A host "jackal_connection" names a cached connection only, so an uncached one gives
   * null. New connections are labelled in creation order: "jackal_connection:0", ":1", ...
   */
  Connection getConnection(Intercom intercom, Endpoint address, FIFO inbox, boolean keepAlive,
                           MHInterface handler, int protocol) throws ConnectionException {
    // The finally block gives the permit back even when the Connection constructor throws, so
    // later callers are not blocked.
    connectionLock.P();
    try {
      String label;

      // Connections are stored under their labels, so an address finds a cached one only if its
      // text equals a label. Any other address opens a new connection.
      Connection c = (Connection) connections.get(label = address.toString());

      // A dead cached connection is dropped. For a label address, the code below then returns null
      // instead of reconnecting.
      if (c != null && !c.live()) {
        connections.remove(label);
        c = null;

        intercom.debugLog("tcp", "Weeding dead connection: " + label);
      }

      intercom.debugLog("tcp", "getConnection, post cache - connection: " + c);
      if (c == null) {
        if (!address.host().equals("jackal_connection")) {
          // Incremented under the lock, so labels are unique and follow creation order.
          c = new Connection(intercom, address, inbox, keepAlive, handler, protocol,
                             (label = "jackal_connection:" + (connectionCount++)), name);
          connections.put(label, c);
        }
      }

      return c;
    } finally {
      connectionLock.V();
    }
  }

  /**
   * Makes a new connection, with a new label, for a socket accepted by the listener.
   */
  Connection getConnection(Intercom intercom, Socket socket, FIFO inbox, boolean keepAlive,
                           MHInterface handler, int protocol) throws ConnectionException {
    connectionLock.P();
    try {
      String label;

      // Accepted sockets draw from the same counter, so their labels never collide with outgoing
      // ones.
      Connection c = new Connection(intercom, socket, inbox, keepAlive, handler, protocol,
                                    (label = "jackal_connection:" + (connectionCount++)), name);
      connections.put(label, c);

      return c;
    } finally {
      connectionLock.V();
    }
  }
}
