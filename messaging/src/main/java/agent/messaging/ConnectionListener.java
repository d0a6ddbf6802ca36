package agent.messaging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Server socket of a TCP transport: each accepted socket becomes a Connection made by the
 * transport. pause() stops accepting; terminate() closes the server socket, which ends the thread.
 */
class ConnectionListener extends Thread {

  Intercom intercom;
  ServerSocket serverSocket;
  String serviceAddress;        // "host:port"
  FIFO inbox;
  TransportProtocol transport;  // named in the log lines
  MHInterface handler;
  int protocol;
  TransportService factory;     // makes the Connections
  volatile boolean paused = false;
  volatile boolean terminated = false;

  /**
   * Listens on the port (0: any free port) and starts accepting.
   */
  ConnectionListener(Intercom intercom, int port, FIFO inbox, TransportProtocol transport,
                     MHInterface handler, int protocol, TransportService factory) {
    this.intercom = intercom;
    this.inbox = inbox;
    this.transport = transport;
    this.handler = handler;
    this.protocol = protocol;
    this.factory = factory;

    try {
      // Port 0 binds any free port, so the address is built from getLocalPort() to report the port
      // actually bound, not the one asked for.
      serverSocket = new ServerSocket(port);
      serviceAddress = InetAddress.getLocalHost().getHostName() + ":" + serverSocket.getLocalPort();
    } catch (IOException e) {
      intercom.logException("tcp", e);
      // On failure serviceAddress stays null and the thread is never started, so address() returns
      // null and terminate() has nothing to close.
      return;
    }

    intercom.logger.log(transport.protocol_name() + " listening on " + serviceAddress);

    // Started last so run() sees every field already set.
    start();
  }

  /**
   * Returns the address peers use, "host:port", or null if the port could not be opened.
   */
  String address() {
    return serviceAddress;
  }

  /**
   * Stops accepting: a socket accepted from now on is closed without a Connection.
   */
  void pause() {
    paused = true;
  }

  /**
   * Closes the server socket; the blocked accept then fails and the thread ends.
   */
  void terminate() {
    terminated = true;
    if (serverSocket == null)
      return;

    try {
      serverSocket.close();
    } catch (IOException e) {
      intercom.logException("tcp", e);
    }

    intercom.logger.log(transport.protocol_name() + " stopped listening on " + serviceAddress);
  }

  public void run() {
    Socket socket;

    try {
      while (!terminated) {
        socket = serverSocket.accept();

        // Checked after accept() returns, since pause() or terminate() may come while it is
        // blocked; such sockets are closed, not left open.
        if (paused || terminated) {
          socket.close();
          continue;
        }

        try {
          factory.getConnection(intercom, socket, inbox, false, handler, protocol);
        } catch (ConnectionException e) {
          // A failed Connection is logged and the loop keeps accepting.
          intercom.logException("tcp", e);
        }
      }
    } catch (IOException e) {
      // closing the server socket is how terminate() ends the loop
      if (!terminated)
        intercom.logException("tcp", e);
    }
  }
}
