package agent.messaging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/*
 * Master socket-handling object
 */

class Connection extends Thread {
    /*
     * ======================================================
     * METHODS
     */





    /* Send the textual form of the supplied message across a TCP socket */

    void  sendRaw(Message message) throws IOException {
        // Protocols other than 1 and 2 send nothing and raise nothing, yet still log success.
        intercom.debugLog("tcp", "Low-level-send fielding: "+message);
        
        try {
            if( protocol == 1 ) {
                // writeBytes keeps only the low byte of each char, so characters above 0xFF lose
                // their high byte. A null message goes out as ".".
                dataOut.writeBytes((message == null) ? "." : message.toString());
                dataOut.flush();
            } else if( protocol == 2 ) {
                // A null message is sent as new Message("()").
                objectOut.writeObject((message == null) ? new Message("()") : message);
                objectOut.flush();
            }
        } catch ( IOException io ) {
            sendErrorCode = 1;
            intercom.debugLog("tcp", "Low level send: "+io);
        } catch ( MessageX mx ) {
            sendErrorCode = 2;
            intercom.debugLog("tcp", "Low level send: "+mx);
        } catch ( Exception e ) {
            sendErrorCode = 3;
            intercom.debugLog("tcp", "Low level send: "+e);
        } finally {
            // sendErrorCode is never reset here. After one failure every later call throws, even
            // when its write worked, and live() stays false. The thrown IOException has no cause;
            // the category shows only in the log.
            if( sendErrorCode != 0 ) {
                intercom.debugLog("tcp", "LLSend reporting exception!");
                intercom.debugLog("tcp","Exception category "+sendErrorCode);
                intercom.debugLog("tcp", "SEND FAILED");
                throw new IOException();
            }
        }
    
        intercom.debugLog("tcp", "Low level send reports successfull transmission.");

    } /* void sendRaw(Message) throws IOException */





    /*
     * Retrieve the string used for identification during checkin
     */

    public  String  label() { return(connectionLabel); }

    /**
     * False once any read or send has recorded a failure. Nothing shown ever clears that.
     */
    public  boolean live()  { return(readErrorCode == 0 && sendErrorCode == 0);  }

    public      void      run() {
        boolean continue_loop = true;
        Message current;
        Exception failure = null;

        try {
            dataIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

            if( protocol == 2 ) {
                // The constructor blocks until the peer's stream header arrives, and soTimeout
                // applies. Our own header, written in the constructor, stays buffered until the
                // first flush in sendRaw.
                objectIn = new ObjectInputStream(dataIn);
                // Only agent.messaging classes and java.* classes pass. A rejected class surfaces
                // as an IOException, giving readErrorCode 1.
                objectIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter("agent.messaging.*;java.**;!*"));

                // continue_loop is never cleared, so the loop ends only by an exception.
                while( continue_loop ) {
                    // An object that is not a Message gives readErrorCode 4.
                    current = (Message)objectIn.readObject();
                    intercom.debugLog("tcp", "Connection[2] is picking up: "+current.toString());
                    if( handler == null ) inbox.enqueue(current.toString());
                    else                  handler.message_intake(current, peerName, connectionLabel);
                }
            } else if( protocol == 1 ) {
                current = new Message();
                while( continue_loop ) {
                    // One byte maps to one char, matching the low-byte output of writeBytes. End
                    // of stream throws EOFException, giving readErrorCode 1.
                    current.consume((char)dataIn.readByte());
                    if( current.is_complete() ) {
                        intercom.debugLog("tcp", "Connection[1] is picking up: "+current.toString());
                        if( handler == null ) inbox.enqueue(current.toString());
                        else                   handler.message_intake(current, peerName, connectionLabel);
                        // A fresh Message is started only after a complete one is dispatched.
                        // Partial input keeps building on the same object.
                        current = new Message();
                    }
                }
            }
        } catch ( IOException io ) {
                // A read idle for soTimeout ms (10000, so 10 s) also lands here and ends the
                // connection.
                failure = io;
                readErrorCode = 1;
        } catch ( ClassNotFoundException cnf ) {
                failure = cnf;
                readErrorCode = 2;
        } catch ( MessageX mx ) {
                failure = mx;
                readErrorCode = 3;
        } catch ( ClassCastException cce ) {
                failure = cce;
                readErrorCode = 4;
        } catch ( Exception e ) {
                failure = e;
                readErrorCode = 5;
        } finally {
            if( readErrorCode != 0 ) {
                intercom.debugLog("tcp", "Socket Read Exception: "+failure);
            }
        }

        intercom.debugLog("tcp", "This connection is idle...");
        // Reached on every exit, including a protocol value that reads nothing.
        try { socket.close(); } catch ( IOException e ) { intercom.logException("tcp", e); }
    }


                





    /* Execute this object's incoming message dispatcher as a thread */

    Connection(Intercom intercom, 
                          Endpoint host,
                          Socket s,
                          FIFO inbox,
                          boolean keepAlive,
                          MHInterface handler,
                          int protocol,
                          String connectionLabel,
                          String peerName) throws ConnectionException {

        this.intercom = intercom;

        this.protocol  = protocol;
        this.keepAlive = keepAlive;
        this.socket    = s;
        this.host      = host;
        this.inbox     = inbox;
        this.handler   = handler;

        this.connectionLabel = connectionLabel;
        this.peerName    = peerName;

        try {
            this.inbox       = inbox;

            // SO_LINGER is in seconds but SO_TIMEOUT is in ms. With 10000 each, close may block up
            // to 10000 s while reads give up after 10 s.
            this.socket.setSoLinger(true, soLinger);
            this.socket.setSoTimeout(soTimeout);
        
            this.dataOut  = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));

            if( this.protocol == 2 ) this.objectOut = new ObjectOutputStream(dataOut);
        } catch ( IOException io ) {
            this.intercom.logException("tcp", io);
            throw new ConnectionException("I/O Exception: "+io);
        }
        
        // start() comes last, so run() sees every field set. If stream setup fails the thread
        // never starts.
        start();

    }

                





    /* Execute this object's incoming message dispatcher as a thread */

    Connection(Intercom intercom,
                Socket s,
                FIFO inbox,
                boolean keepAlive,
                MHInterface handler,
                int protocol,
                String connectionLabel,
                String peerName) throws ConnectionException {

        this(intercom,
             new Endpoint(intercom,
                           s.getInetAddress().getHostName(),
                           s.getPort()),
             s,
             inbox,
             keepAlive,
             handler,
             protocol,
             connectionLabel,
             peerName);
    }


                





    /* Execute this object's incoming message dispatcher as a thread
     * @param host
     *        The remote endpoint supplying the socket.
     *
     * @param inbox
     *        Object to which, for dispatch, the incoming messages are to be
     *        deposited when no handler is supplied.
     *
     * @param keepAlive
     *        Stored as the connection's keep-alive flag.
     *
     * @param handler
     *        Object that "knows" how to process the messages that come in on the
     *        socket.
     *
     * @param protocol
     *        1 for messages sent as text, 2 for serialized message objects.
     *
     * @param connectionLabel
     *        Label of this connection, handed to the message handler.
     *
     * @param peerName
     *        Name of the peer, handed to the message handler.
     *
     * @exception ConnectionException
     *        The streams of the supplied socket could not be set up.
    */

    Connection(Intercom intercom,
                Endpoint host,
                FIFO inbox,
                boolean keepAlive,
                MHInterface handler,
                int protocol,
                String connectionLabel,
                String peerName) throws ConnectionException {

        this(intercom,
             host,
             host.getSocket(),
             inbox,
             keepAlive,
             handler,
             protocol,
             connectionLabel,
             peerName);

    } /* Connection(Intercom, Endpoint, FIFO, boolean, MHInterface, int, String, String) throws ConnectionException */

    





    /*
     * ======================================================
     * DEFINITIONS
     */

    // TCP/IP socket 
    Socket             socket;
    String             peerName;
    Endpoint           host;                  // Foreign host of connection
    private boolean    keepAlive;

    // Error categories of the last failed send and read
    int sendErrorCode,
        readErrorCode;

    // facade for control of input and output 
    FIFO inbox; 
    DataInputStream    dataIn;
    DataOutputStream   dataOut;
    ObjectInputStream  objectIn;
    ObjectOutputStream objectOut;

    // Reference to encapsulated object responsible for message interpretation
    MHInterface        handler;
    String                      pendingText;
    String                connectionLabel;

    int                        protocol=1;     // Type of data on socket: 1 text, 2 serialized objects
    int                        soLinger = 10000,     // TCP/IP socket's SO_LINGER
                     soTimeout = 10000;    // TCP/IP socket's SO_TIMEOUT

    Intercom intercom;

} /* class Connection */
