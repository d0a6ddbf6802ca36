/*
 * Runs one TCP connection as a thread: the constructor configures the socket and output side, then
 * starts run, which reads messages until any failure and then closes the socket. Mode 1 carries
 * text, sent via toString and read byte by byte into a Message; mode 2 carries serialized Message
 * objects restricted by accepted_class. Each received message goes to the MHInterface when one is
 * given, otherwise its text is enqueued on the FIFO. Failures on either side set ein or eout,
 * which live reports.
 */
package J3;

import agent.messaging.FIFO;
import agent.messaging.MHInterface;
import agent.messaging.Message;
import agent.messaging.MessageX;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

class Connection extends Thread {

  Intercom intercom;
  int mode = 1;
  private boolean origin;
  DataInputStream instream = null;
  ObjectInputStream objinstream;
  Socket socket;
  MHInterface mhi;
  TcpipAddress address = null;
  String foreign_agent_name = null;

  int socket_linger_time = 10 * 1000;

  /**
   * Milliseconds for setSoTimeout, so a read waiting 10 s with no data throws
   * SocketTimeoutException; run counts it as an I/O failure and closes the socket.
   */
  int socket_timeout = 10 * 1000;

  DataOutputStream outstream;
  ObjectOutputStream objoutstream;
  FIFO queue;

  String protocol;
  /**
   * A nonzero eout or ein gives the category of the send or read failure, numbered by catch
   * clause.
   */
  int eout = 0;
  int ein = 0;
    
  String label;

  Connection(Intercom _intercom, TcpipAddress _address, 
             FIFO _queue, boolean _origin, MHInterface _mhi, 
             int _mode, String _label, String _protocol) 
    throws CommunicationX {

    // Opens the socket from the address first, then delegates.
    this(_intercom, _address, _address.open_socket(), 
         _queue, _origin, _mhi, _mode, _label, _protocol);

  }

  Connection(Intercom _intercom, Socket _socket, FIFO _queue, 
             boolean _origin, MHInterface _mhi, int _mode, 
             String _label, String _protocol) 
    throws CommunicationX {

    // For an already connected socket, the address is built from the remote host name and port.
    this(_intercom, 
         new TcpipAddress(_intercom,
                          _socket.getInetAddress().getHostName(),
                          _socket.getPort()),
                          _socket, _queue, _origin, _mhi, _mode, 
                          _label, _protocol);

  }

  Connection(Intercom _intercom, 
             TcpipAddress _address, Socket _socket, 
             FIFO _queue, boolean _origin, MHInterface _mhi, 
             int _mode, String _label, String _protocol) 
    throws CommunicationX {

    intercom = _intercom; mode = _mode; origin = _origin; 
    socket = _socket; address = _address; queue = _queue; 
    mhi = _mhi; label = _label; protocol = _protocol;
    
    try {

      queue = _queue;

      socket.setSoLinger(true, socket_linger_time);

      socket.setSoTimeout(socket_timeout);

      outstream = 
        new DataOutputStream(new BufferedOutputStream(socket.
                                                      getOutputStream()));

      // mode 2: serialized objects
      if(mode == 2)
        objoutstream = new ObjectOutputStream(outstream);

    } catch(IOException exception) {
		intercom.debug("tcp", exception);
      throw new CommunicationX("I/O Exception: " + exception);
    }

    // The input side, including the blocking ObjectInputStream header read, is built in run so the
    // constructor doesn't wait on the peer.
    start();

  }

  public boolean live() {
    return (ein == 0 && eout == 0);
  }

  /**
   * Example: "[[Ljava.lang.String;" drops two brackets, the L and the semicolon to give
   * java.lang.String, which is accepted; "[I" is a primitive array and accepted; other names pass
   * only with one of the four prefixes.
   */
  private static boolean accepted_class(String name) {
    int i = 0;
    while(i < name.length() && name.charAt(i) == '[') i++;
    if(i > 0) {
      if(i >= name.length() || name.charAt(i) != 'L') return true;
      name = name.substring(i + 1, name.length() - 1);
    }
    return name.startsWith("J3.") || name.startsWith("agent.messaging.") ||
      name.startsWith("java.lang.") || name.startsWith("java.util.");
  }

  public String label() { return label; }

  /**
   * A null message is sent as "." in mode 1 and as an empty "()" Message in mode 2; any other mode
   * writes nothing.
   */
  void low_level_send(Message msg) 
    throws IOException {
		intercom.debug("tcp", 
							 "Low-level-send fielding: " + msg);
    
				
      try {
        // mode 1: plain text, mode 2: serialized objects
        if(mode == 1) {
          outstream.writeBytes((msg == null)?".":msg.toString());
          outstream.flush();
        } else if(mode == 2) {
          objoutstream.
            writeObject((msg == null)?new Message("()"):msg);
          objoutstream.flush();
        }
      } catch(java.io.IOException e) {
        eout = 1;
        intercom.debug("tcp", "Low level send: " + e);
      } catch(MessageX e) {
        eout = 2;
        intercom.debug("tcp", "Low level send: " + e);
      } catch(Exception e) {
        eout = 3;
        intercom.debug("tcp", "Low level send: " + e);
      } finally {
        // eout is never reset, so after one failure every later send also throws IOException and
        // live stays false.
        if(eout != 0) {
          intercom.debug("tcp", "LLSend reporting exception!");
          intercom.
            debug("tcp", "Exception category " + eout);
          intercom.debug("tcp", "SEND FAILED");
          throw new IOException();
        }
      }
		intercom.debug("tcp", 
							 "Low level send reports successfull transmission.");
  }

  public void run() {

    Message message;
    Exception ex = null;
    
    try {
      instream = 
        new DataInputStream(new BufferedInputStream(socket.
                                                      getInputStream()));
      
      if(mode == 2) {

        // Checks each class named in the stream before it is loaded; a rejected name throws
        // InvalidClassException, ending run.
        objinstream = new ObjectInputStream(instream) {
            protected Class resolveClass(ObjectStreamClass desc)
              throws IOException, ClassNotFoundException {
              if(!accepted_class(desc.getName()))
                throw new InvalidClassException(desc.getName(),
                                                "class not accepted");
              return super.resolveClass(desc);
            }
          };

        while(true) {

          Message msg = 
            (Message) objinstream.readObject();

					intercom.debug("tcp", 
  									"Connection[2] is picking up: " + msg.toString());

          if(mhi == null)
            queue.enqueue(msg.toString());
          else
            mhi.message_intake(msg, protocol, label);

        }

      } else {

        if(mode == 1) {

          message = new Message();
          
          while(true) {

            // Feeds one byte at a time; after a complete message a fresh Message starts the next
            // one.
            message.consume((char) instream.readByte());

            if(message.is_complete()) {

							intercom.debug("tcp", 
									"Connection[1] is picking up: " + message.toString());


              if(mhi == null)
                queue.enqueue(message.toString());
              else
                mhi.message_intake(message, protocol, label);
              
              message = new Message();

            }

          }

        }

      }
      
    } catch(java.io.IOException e) {
      ein = 1;
      ex = e;
    } catch(ClassNotFoundException e) {
      ein = 2;
      ex = e;
    } catch(MessageX e) {
      ein = 3;
      ex = e;
    } catch(ClassCastException e) {
      ein = 4;
      ex = e;
    } catch(Exception e) {
      ein = 5;
      ex = e;
    } finally {
      // ein stays 0 only when mode is neither 1 nor 2, since both read loops leave only by
      // exception.
      if(ein != 0) {
				intercom.debug("tcp", "Socket Read Exception: " + ex);
      }
    }

		intercom.debug("tcp", "This connection is idle...");
    try {
      socket.close();
    } catch(IOException e) {
			intercom.debug("tcp", e);
    }
  }

}
