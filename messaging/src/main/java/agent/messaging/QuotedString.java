/*
 * Converts between text and a double-quoted form in which each double quote and backslash is
 * preceded by a backslash.
 */
package agent.messaging;

class QuotedString
    extends EscapedString {

    /**
     * Drops the first and last characters without checking them, so the input needs at least two.
     * It then copies the rest, skipping each escaping backslash and keeping the character after
     * it; the first pass sizes the buffer. For the six characters "a\"b", outer quotes included,
     * count is 6 - 2 - 1 = 3 and the result is a"b.
     */
    String unquote(String string)
    {
        try {
            int count;
            int i;
            int j;
            StringBuffer res;
            count = (string.length ()) - 2;
            for (i = 1; i < (string.length ()) - 1; i++) {
                if ((string.charAt (i)) == '\\') {
                    count--;
                    i++;
                }
            }
            res = new StringBuffer (count);
            res.setLength (count);
            j = 0;
            for (i = 1; i < (string.length ()) - 1; i++) {
                if ((string.charAt (i)) == '\\')
                    i++;
                res.setCharAt (j++, string.charAt (i));
            }
            return (res.toString ());
        } catch (PassThroughException impl) {
            throw impl;
        }
    }

    /**
     * Sizes the result as length plus two quotes plus one per escaped character, then writes it;
     * a"b becomes "a\"b", 3 + 2 + 1 = 6 characters.
     */
    String quote(String string)
    {
        try {
            int count;
            int i;
            int j;
            StringBuffer res;
            count = (string.length ()) + 2;
            for (i = 0; i < string.length (); i++)
                if (needsEscape (string.charAt (i)))
                    count++;
            res = new StringBuffer (count);
            res.setLength (count);
            j = 0;
            res.setCharAt (j++, '"');
            for (i = 0; i < string.length (); i++) {
                if (needsEscape (string.charAt (i)))
                    res.setCharAt (j++, '\\');
                res.setCharAt (j++, string.charAt (i));
            }
            res.setCharAt (j++, '"');
            return (res.toString ());
        } catch (PassThroughException impl) {
            throw impl;
        }
    }

    private static final boolean needsEscape(char ch)
    {
        return ch == '"' || ch == '\\';
    }

    /**
     * When unquoted is true the argument is taken as the quoted form and unquoted; otherwise it is
     * the plain text and is quoted.
     */
    QuotedString(String string, boolean unquoted)
    {
        super (string, unquoted);
    }
}
