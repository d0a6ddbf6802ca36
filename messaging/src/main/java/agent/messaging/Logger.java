package agent.messaging;

/*
 * Destination for text log messages
 */

interface Logger {
    /*
     * ======================================================
     * METHODS
     */





    /* ---------------------- PUBLIC ------------------------ */

    /* Write a text description of a significant
     * runtime event to the log
     * 
     * @param log_text
     *        The text of the message to be logged.
     */

    public void  log(String log_text);

    /**
     * ConsoleLog implements this as a no-op, so callers cannot count on it halting anything.
     */
    public void  critical_stop();

} /* interface Logger */
