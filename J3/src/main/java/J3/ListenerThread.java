package J3;

import agent.messaging.FIFO;
import agent.messaging.MHInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
The server socket of a KRService: each accepted socket becomes a Connection
made by the service.  pause() stops accepting; terminate() closes the server
socket, which ends the thread.
@see KRService
*/

class ListenerThread extends Thread
{
 Intercom intercom;
 ServerSocket server;
 String service_address;   // "host:port"
 FIFO queue;
 /**
  * protocol and service are the same KRService, passed twice by start_service.
  */
 KRService protocol;       // named in the log lines
 MHInterface mhi;
 int mode;
 KRService service;        // makes the Connections
 boolean paused = false;
 boolean terminated = false;

 ListenerThread(Intercom _intercom, int preferred_port, FIFO _queue, KRService _protocol,
                MHInterface _mhi, int _mode, KRService _service)
 {
  intercom = _intercom; queue = _queue; protocol = _protocol;
  mhi = _mhi; mode = _mode; service = _service;

  try
  {
   // Port 0 takes any free port.
   server = new ServerSocket(preferred_port);
   // If the port cannot be opened, service_address stays null and the thread is never started.
   service_address = InetAddress.getLocalHost().getHostName() + ":" + server.getLocalPort();
  }
   catch (IOException e)
   {
    intercom.debug("tcp", e);
    return;
   }

  intercom.console.log(protocol.protocol_name() + " listening on " + service_address);
  start();
 }

 // The address peers use, "host:port", or null if the port could not be opened.
 String get_service_address()
 {
  return service_address;
 }

 // Sockets accepted from now on are closed without a Connection.
 void pause()
 {
  paused = true;
 }

 void terminate()
 {
  // Setting terminated before closing keeps the IOException that ends run() out of the debug log.
  terminated = true;
  if (server == null)
   return;
  try
  {
   server.close();
  }
   catch (IOException e)
   {
    intercom.debug("tcp", e);
   }
  intercom.console.log(protocol.protocol_name() + " stopped listening on " + service_address);
 }

 public void run()
 {
  Socket socket;
  try
  {
   while (!terminated)
   {
    socket = server.accept();
    // This is checked after accept returns, so a socket accepted during or after pause or
    // terminate is closed at once.
    if (paused || terminated)
    {
     socket.close();
     continue;
    }
    try
    {
     // false marks the far side as the origin. The service caches the connection, so the result is
     // not kept here.
     service.getConnection(intercom, socket, queue, false, mhi, mode);
    }
     catch (CommunicationX e)
     {
      intercom.debug("tcp", e);
     }
   }
  }
   catch (IOException e)
   {
    // Closing the server socket is how terminate() ends the loop.
    if (!terminated)
     intercom.debug("tcp", e);
   }
 }
}
