package agent.messaging;

import java.io.IOException;
import java.net.Socket;

/**
 * A TCP host and port, read from or printed as "host:port", that opens a socket to that host.
 * The host may be an IP address or a host name.
 */
class Endpoint {

  private String host;
  private int port;
  Intercom intercom;

  Endpoint(Intercom intercom, String host, int port) {
    this.intercom = intercom;
    this.host = host;
    this.port = port;
  }

  /**
   * Reads the host and port from an address "host:port".
   * @exception ConnectionException
   *        The address has no colon, an empty host or a port that is not a number.
   */
  Endpoint(Intercom intercom, String address) throws ConnectionException {
    this.intercom = intercom;

    // The exception text is the raw address prefixed with tcpip.
    ConnectionException malformed = new ConnectionException("tcpip:" + address);

    // Splits at the first colon: "a:b:80" gives host "a" and port text "b:80", which fails to
    // parse.
    int colon = address.indexOf(':');
    if (colon < 0) {
      throw malformed;
    }

    host = address.substring(0, colon).trim();
    if (host.equals("")) {
      throw malformed;
    }

    try {
      // The port is parsed but its range is not checked here; "+80" is read as 80.
      port = Integer.parseInt(address.substring(colon + 1).trim());
    } catch (NumberFormatException e) {
      throw malformed;
    }
  }

  /**
   * Returns the address as "host:port".
   */
  public String toString() {
    return host + ":" + port;
  }

  public String host() {
    return host;
  }

  /**
   * Opens a new socket to this host and port.
   */
  Socket getSocket() throws ConnectionException {
    try {
      // Every call opens a new connection; the caller owns the socket and must close it.
      return new Socket(host, port);
    } catch (IOException e) {
      intercom.logException("tcp", e);
      // The IOException is logged first and is not attached as the cause of this exception.
      throw new ConnectionException("Unable to open socket to " + toString());
    }
  }
}
