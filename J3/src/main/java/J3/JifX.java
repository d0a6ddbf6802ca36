package J3;

/**
This exception is thrown during Jif parsing.
*/


public class JifX extends Exception
{
    private String message;
    public JifX()
    {
    }
    public JifX(String _message)
    {
        message = _message;
    }
    /**
     * Returns null when the exception was built with no message.
     */
    public String getMessage()
    {
        return message;
    }
}
