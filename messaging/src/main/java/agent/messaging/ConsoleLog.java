package agent.messaging;

/**
 * Writes log text to standard output. tag and intercom are stored but never added to the output.
 */
class ConsoleLog implements Logger {
    /*
     * ======================================================
     * METHODS
     */





    /* ---------------------- PUBLIC ------------------------ */

    /* Write a text description of a significant
     * runtime event to standard output
     * 
     * @param text
     *        The text of the message to be logged.
     */

    public void  log(String text) {
        // Null text is dropped silently.
        if( text == null ) return;

        System.out.println(text);

    } /* public void log(String) */

    /**
     * Does nothing for console output.
     */
    public  void  critical_stop() { }

    public ConsoleLog(Intercom intercom, String tag) {
        this.intercom = intercom;
        this.tag      = tag;
    }


    /*
     * ======================================================
     * DEFINITIONS
     */

    private Intercom intercom;
    String           tag;

} /* class ConsoleLog */
