package J3;

import agent.messaging.MHInterface;
import agent.messaging.Message;

/** A transport protocol service used by the Switchboard
 * to send and receive messages. */

 public interface
TransportProtocol {

	//*****************************************************************************
	//*****************************************************************************
	//*****************************************************************************

    /** Binds the TransportProtocol to the Intercom.
     * @param kernel the Intercom the protocol should bind to */


    public void
        bind (

        Intercom
            kernel);

	//*****************************************************************************

	/** Initializes TransportProtocol with a configuration string.
     * The format of the configuration Jif is dependent upon the
     * TransportProtocol in question.<br>
	 * @param config String representation of a configuration Jif
	 * @return boolean success indicator */

    public boolean
        init (

        String
            config);


    //*****************************************************************************

    /** Shuts down an Intercom TransportProtocol.
     * @return boolean success indicator */

    public boolean
        shutdown ();

	//*****************************************************************************
	//*****************************************************************************
	//*****************************************************************************

	/** Starts the protocol's service.
	 *@return boolean success indicator */

	public boolean
        start_service ();

    //*****************************************************************************

	/** Stops the TransportProtocol's service.
	 * @return boolean success indicator */

	public boolean
        stop_service ();

	//*****************************************************************************
	//*****************************************************************************
	//*****************************************************************************

    /** Sends the given Message using the given address
     * format (inherent to TransportProtocol).
     * @param msg the message to be sent
     * @param address the destination address used to deliver the message
     * @return result of the send, or null on failure */

	public String
        send_message (

        Message
            msg,

        String
            address);

	//*****************************************************************************
	//*****************************************************************************
	//*****************************************************************************

    /** Returns the transport protocol address.
     * @return address */


	public String
        address ();

    //*****************************************************************************

    /** Returns the transport protocol name.
     * @return protocol_name */


	public String
        protocol_name ();

	//*****************************************************************************
	//*****************************************************************************
	//*****************************************************************************

    /** Fetches from the protocol.
     * @return fetched data */


    public String
        fetch ();

	//*****************************************************************************
	//*****************************************************************************
	//*****************************************************************************

	/** Enable fast track processing.
	 * @param handler the handler that Messages should be passed to directly */

	public void
        express_enable (

        MHInterface
            handler);

    //*****************************************************************************
	//*****************************************************************************
	//*****************************************************************************

}
