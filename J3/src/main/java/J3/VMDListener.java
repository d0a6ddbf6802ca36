/*
 * Runs a thread that takes each message handed over through the Directory's VMDLatch and passes it
 * to the MessageHandler as arriving by "vmd", stopping when the latch yields null.
 */
package J3;

import agent.messaging.Message;

/** Thread that receives messages from the Directory's
 * VMDLatch and passes them to the MessageHandler. */

class VMDListener
extends
Thread {

    private Intercom
        intercom = null;

    private MessageHandler
        messageHandler = null;

    private Directory
        directory = null;

    private Message
       msg = null;

    private VMDLatch
        latch = null;

    //***********************************************************************************

    /* Constructor gets the Directory's latch and starts the thread. */

    VMDListener (

        Intercom
            _intercom)
    {
        intercom = _intercom;
        messageHandler = intercom.get_MessageHandler();
        directory = intercom.get_Directory();
        latch = directory.get_latch();
        start();
    }

    //***********************************************************************************

	public void run()
    {
		while(true) {

            intercom.debug("vmd", "Waiting for VMD transmission.");
            // get blocks until some put. A null message is the shutdown signal from VMDLatch.open,
            // which Switchboard.critical_stop calls.
            if (
                (msg =
                    latch.get())
                ==null
            ) break;
            intercom.debug("vmd", new StringBuffer()
            .append("VMD transmission intercepted : ")
            .append(msg)
            .toString());
            // Messages reaching the latch from unisend have already passed through outtake_lite.
            messageHandler.message_intake(
                msg,
                "vmd",
                "");
        }
        intercom.console.log("VMDListener shutting down.");
    }

    //***********************************************************************************

}
