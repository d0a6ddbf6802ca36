/*
 * quote prefixes #, the length and a double quote, e.g. abc becomes #3"abc; unquote drops
 * everything through the first double quote.
 */
package agent.messaging;

class StringCodec
  extends EscapedString {

      String unquote(String s) {
        return s.substring(s.indexOf('"') + 1);
      }

      String quote(String s) {
        return "#" + s.length() + '"' + s;
      }

      StringCodec(String source, boolean directIn) {
	super(source, directIn);
      }




}
