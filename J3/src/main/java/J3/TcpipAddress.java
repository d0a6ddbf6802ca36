package J3;

import java.io.IOException;
import java.net.Socket;

/** Stores a tcp socket host name and port number parsed
 * from a given address string.
 * Hosts can be IP addresses or alias IP names. */

 class TcpipAddress {

    private String
        host;

    private int
        port;

    String
        transport_mechanism;

    Intercom
        intercom;

    /** Creates a TcpipAddress with reasonable default values. */

     TcpipAddress (

        Intercom
            _intercom) {

        intercom = _intercom;
        transport_mechanism = "tcpip";
        // A null host and port -1 mark an address not yet parsed; toString then gives "null:-1".
        host = null;
        port = -1;
    }

    /** Loads a TcpipAddress with explicit values. */

     TcpipAddress (

        Intercom
            _intercom,

        String
            host,

        int
            port)
    {
        this(_intercom);
        this.host = host;
        this.port = port;
    }

    /** Initializes this TcpipAddress from a given String
     * address. Address can be either an IP address or
     * an IP alias. Throws MalformedAddressX if there is
     * a format error. */

    void
        parse_address (

        String
            address)
        throws
            MalformedAddressX
    {
        // Built before any check so every failure reports the same text, the transport and the
        // whole input, e.g. "tcpip:host:8x0".
        MalformedAddressX
            kma_exception = new MalformedAddressX(new StringBuffer()
            .append(transport_mechanism)
            .append(":")
            .append(address)
            .toString());

        // The first colon splits, so "a:b:80" gives host "a" and a port text "b:80" that fails
        // parsing.
        int
            colon_pos = address.indexOf(':');

        if (colon_pos < 0) {
            throw kma_exception;
        }

        host = address.substring(0, colon_pos).trim();

        if (host.equals("")) {
            throw kma_exception;
        }

        // On a bad port, host has already been replaced while port keeps its previous value.
        try {
            port = Integer.parseInt(address.substring(colon_pos + 1).trim());
        } catch (NumberFormatException exception) {
            throw kma_exception;
        }
    }

    /** Returns canonical tcp socket address string:
     * "host:port" */

    public String
        toString ()
    {
        return new StringBuffer()
        .append(host)
        .append(":")
        .append(port)
        .toString();
    }

    public String host()
    {
        return host;
    }

    /** Returns a new Socket object. */

    Socket
        open_socket ()
        throws
            CommunicationX
    {
        // Only IOException becomes CommunicationX; other exceptions from the Socket constructor
        // pass through.
        try {
            return new Socket(host, port);
        } catch (IOException exception) {
            intercom.debug("tcp", exception);
            throw new CommunicationX(new StringBuffer()
            .append("Unable to open socket to ")
            .append(toString())
            .toString());
        }
    }
}
