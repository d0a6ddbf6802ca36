package J3;

import agent.messaging.FIFO;
import agent.messaging.Jif;
import agent.messaging.JifX;
import agent.messaging.MHInterface;
import agent.messaging.Message;
import agent.messaging.Semaphore;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

/**
Transport service that exchanges messages over TCP/IP connections,
keeping a cache of open connections.
@see ListenerThread
@see Connection
*/

class KRService implements TransportProtocol
{
 Intercom intercom;
 boolean initialized = false;
 /**
  * Mode 1 is the default; init accepts only "1" or "2".
  */
 int mode = 1;
 MHInterface mhi = null;
 ListenerThread listener;
 FIFO queue = new FIFO();
 String service_address;
 int preferred_port = 0;
 Jif config;
 Hashtable ccache = new Hashtable();
 Semaphore connection_mutex = new Semaphore(1);

 // Metrics
 int con_req = 0;
 int con_new = 0;
 int con_drp = 0;
 int con_rus = 0;
 int msg_attempts = 0;
 int xmit_attempts = 0;
 int xmit_succeed = 0;

 String name = null;

 int connection_sn = 0;

 public KRService()
 {
  // All initialization done via config jif
 }

 //
 // Allows the transport to neutrally return
 // received messages to their source
 // for processing.
 //
 public void express_enable(MHInterface _mhi)
 {
  mhi = _mhi;
 }

 public boolean init(String _config)
 {
  try
  {
   config = new Jif(_config);
  }
  catch (JifX e)
  {
   return false;
  }

  // if preferred port address
  String addr = config.key("preferred_port");

  if (! (addr == null || addr.equals("")) )
   preferred_port = (new Integer(addr)).intValue();

  // select transport mode
  String _mode = config.key("transport_mode");
  if (_mode.equals("1") )
  {
   mode = 1;
  }
  else if (_mode.equals("2") )
  {
   mode = 2;
  }
  else
  {
   return false;
  }

  // Reached only after a valid mode, so after a failed init protocol_name() and address() return
  // null.
  initialized = true;

  // set name up according to local selected modes
  if (mode == 1)
  {
   name = "tcpip";
  }
  else if (mode == 2)
  {
   name = "tcpip2";
  }

  return true;
 }

 public String protocol_name()
 {
  if (!initialized)
   return null;

  return name;
 }

 public boolean start_service()
 {
  if (!initialized)
   return false;

  // bind() must come first, because intercom is passed to the listener here.
  listener = new ListenerThread(intercom, preferred_port, queue, this, mhi, mode, this);

  service_address = listener.get_service_address();

  return true;
 }


 public void bind(Intercom _intercom)
 {
  intercom = _intercom;
 }

 //
 // Instructs the listener to pause.
 //
 public boolean stop_service()
 {
  listener.pause();

  return true;
 }

 //
 // Stop listening and close the queue.
 //
 public boolean shutdown()
 {
  listener.terminate();

  queue.close_all();

  return true;
 }

 //
 // Take the next received message out of this service's queue
 //
 public String fetch()
 {
  return (String) queue.dequeue();
 }

 public String address()
 {
  if (!initialized)
   return null;

  return service_address;
 }

 public String send_message(Message message, String remote_address_string)
 {
  msg_attempts++;

  int attempts = 0;
  // Each failure counts as one attempt: a null connection, a CommunicationX, or an IOException on
  // send. After 3, null is returned.
  int max_attempts = 3;

  TcpipAddress address = new TcpipAddress(intercom);
  try
  {
   address.parse_address(remote_address_string);
  }
   catch(MalformedAddressX e)
   {
    intercom.debug("tcp", "Bad address in send: " + e);
    return null;
   }

  Connection connection;

  intercom.debug("tcp", "Beginning connection attempts for: " +
   remote_address_string);

  while (true)
  {
   xmit_attempts++;
   ++attempts;
   if (attempts > max_attempts)
    return null;

   intercom.debug("tcp", "Connection attempt # " + attempts);

   try
   {
    connection = getConnection(intercom, address, queue, true, mhi, mode);
    if (connection == null)
     continue;
   }
    catch (CommunicationX e)
    {
     intercom.debug("tcp", "Communication exception in send: " + e);
     // socket couldn't be opened - try again...
     continue;
    }

   try
   {
    connection.low_level_send(message);
   }
    catch(IOException e)
    {
     intercom.debug("tcp", "Exception from low-level send: " + e);
     // failed to send on this
     // connection
     continue;
    }

   // if here, then presumably
   // message was sent...
   xmit_succeed++;

   intercom.debug("tcp", "Returning from top level send.");

   // The caller gets the connection label, e.g. "jackal_connection:0", not the remote address.
   return connection.label();
  }
 }

 public Connection getConnection(Intercom _intercom, TcpipAddress _address, FIFO _queue, boolean _origin, MHInterface _mhi, int _mode) throws CommunicationX
 {
  // Guards ccache and connection_sn; released on every way out, a failed socket included.
  connection_mutex.P();
  try
  {
  con_req++;

  String label;

  Connection c = (Connection) ccache.get(label = _address.toString());

  // Dead cached connections are dropped and counted in con_drp before a new one is considered.
  if (c != null && ! c.live())
  {
   con_drp++;
   ccache.remove (label);
   c = null;

   intercom.debug("tcp", "Weeding dead connection: " + label);
  }

  intercom.debug("tcp", "getConnection, post cache - connection: " + c);
  if (c == null)
  {
   // An address whose host is "jackal_connection" names an existing cached connection; no socket
   // is opened for it, so an uncached one yields null.
   if (!_address.host().equals("jackal_connection"))
   {
    // Labels are numbered in creation order, e.g. "jackal_connection:0", then ":1".
    c = new Connection(_intercom, _address, _address.open_socket(), _queue, _origin, _mhi, _mode, (label = "jackal_connection:" + (connection_sn++)), name);
    ccache.put(label, c);
   }
  }
  else
  {
   con_rus++;
  }

  return c;
  }
  finally
  {
   connection_mutex.V();
  }
 }


 public Connection getConnection(Intercom _intercom, Socket _socket, FIFO _queue, boolean _origin, MHInterface _mhi, int _mode) throws CommunicationX
 {
  connection_mutex.P();
  try
  {
  con_req++;

  String label;

   TcpipAddress a = new TcpipAddress(_intercom, _socket.getInetAddress().getHostName(), _socket.getPort());

   Connection c;

   // An accepted socket always gets a new connection and label and is never matched against the
   // cache.
   c = new Connection(_intercom, a, _socket, _queue, _origin, _mhi, _mode, (label = "jackal_connection:" + (connection_sn++)), name);
   ccache.put(label, c);

   return c;
  }
  finally
  {
   connection_mutex.V();
  }
 }
}
