/*
 * Checked exception whose getMessage returns the text passed to the constructor, or null from the
 * no-argument form.
 */
package agent.messaging;

class MessageException
    extends Exception {

    private String message;

    public String getMessage()
    {
        return message;
    }

    public MessageException(String message)
    {
        this.message = message;
    }

    public MessageException()
    {
        return;
    }
}
