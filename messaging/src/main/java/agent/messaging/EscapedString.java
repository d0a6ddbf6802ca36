package agent.messaging;

/**
 * Holds both the plain and printed forms, computed once in the constructor.
 */
abstract class EscapedString implements java.io.Serializable {

    String plain;
    String printed;

    public String toString()
    {
        return (printed);
    }

    String getPlain()
    {
        return plain;
    }

    /*  abstracted string quoters and unquoters.  */    
    abstract String unquote(String string);

    abstract String quote(String string);

    /* specify EscapedString as a pair (quoted, unquoted) from which the other member
     * may always be computed.
     */
    EscapedString(String string, boolean unquoted)
    {
        // Calls the abstract quoters from the constructor, so subclasses must not rely on their
        // own fields in them.
        plain = unquoted ? unquote (string) : string;
        printed = unquoted ? string : quote (string);
    }
}
