package agent.messaging;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class implementing a KQML message Hashtable implementation.  It is a
 * hashtable implementation that allows for easy message parsing and
 * creation.
 *
 */
public class Message extends Hashtable implements Language {

  //
  // Fields used for incremental parsing.
  //

  // This is a flag which is set to true once a complete message body has
  // been read.
  private boolean complete;

  //
  // This is the current body value being parsed.
  // 
  private Object value;

  //
  // This is the string buffer used to store the value
  //
  private StringBuffer buffer;

  //
  // This is the current keyword being parsed
  //
  private String currentKeyword;

  //
  // This is the buffer used for parsing keywords
  //
  private StringBuffer keywordBuffer;

  //
  // The current state in the keyword processing
  //
  private int keywordState;

  //
  // The length of the string quoting block
  //
  private int poundLength;

  //
  // This is the current paren depth, a zero value indicates a complete
  // message
  //
  private int parenDepth;

  //
  // This is the current state in message processing: at the start, in a
  // list expression, in a string, after a string escape, or in the length
  // or body of a pound-quoted string.
  //
  private int state;

  //
  // This is an optional ordering of message slots.  If this value is set then
  // it will be used to order the slots in printing of the message.
  // 
  Vector slotOrder;

  //
  // The slot names
  //
  String [] slotNames;

  // 
  // This class internal variable keeps a reference to the java.lang.String
  // class so that reflection lookups do not have to be repeated when many
  // messages are parsed and resolved.
  //
  private static Class stringClass = null;

  //
  // The Hashtable put() invocations make this field invalid, which forces
  // it to get recomputed.
  //
  transient Vector cachedKeys;

  //
  // States for string processing
  //
  static final int STATE_STRING_ESCAPE = 3;
  static final int STATE_IN_STRING = 2;
  static final int STATE_IN_LIST = 1;
  static final int STATE_START = 0;
  static final int STATE_POUND_BODY = 5;
  static final int STATE_POUND_LENGTH = 4;

  //
  // States for keyword-value parse groups
  //
  static final int KEYWORD_READING_VALUE = 3;
  static final int KEYWORD_AWAIT_VALUE = 2;
  static final int KEYWORD_READING = 1;
  static final int KEYWORD_NONE = 0;

  private boolean ignoreExtraLocal = false;
  private boolean ignoreExtraMessage = true;

  protected static Hashtable fieldTypes = new Hashtable();
  
  protected static Hashtable languageClasses = new Hashtable();

  /**
   * Builds and caches the print order: known slots with a value first, in slotOrder order, then
   * every other key except the performative, which toString() writes separately.
   */
  Enumeration orderedKeys() {
    if (cachedKeys == null) {
      int slotLen = slotOrder.size();
      Vector vec = new Vector(slotLen, 1);
      
      //
      // First we enumerate in slotOrder order
      //
      for (int i = 0; i < slotLen; i++) {
        String key = (String)slotOrder.elementAt(i);
        if (get(key) != null)
          vec.addElement(key);
      }
      
      //
      // Now we enumerate all of the others
      //
      for (Enumeration e = keys(); e.hasMoreElements();) {
        String key = (String)e.nextElement();
        if (!key.equals("performative") && !slotOrder.contains(key))
          vec.addElement(key);
      }
      cachedKeys = vec;
    }
    return cachedKeys.elements();
  }

  public Object remove(String key) {
    cachedKeys = null;
    return super.remove(key);
  }

  /**
   * Every mutation clears cachedKeys so the next orderedKeys() call rebuilds the order.
   */
  public Object put(Object key, Object value) {
    cachedKeys = null;
    return super.put(key, value);
  }

  /**
   * This method allows for the specification of an optional order in which
   * the message's slots should be output.  If this method is not called then
   * these slot keys will be output in an arbitrary order by the toString() op.
   *
   * @param array_of_strings The array of strings describing the order in which
   *                         the individual slots should be output.
   * @return A vector describing the current output order.
   */
  public Vector set_slot_output_order(String [] array_of_strings){
    // The new order applies from the next print on.
    cachedKeys = null;
    Vector vec = new Vector(array_of_strings.length);
    int len = array_of_strings.length;
    for (int i = 0; i < len; i++) {
      vec.addElement(array_of_strings[i]);
    }
    slotOrder = vec;
    return vec;
  }

  /**
   * Write out a message as in individual string.
   * @return A textual representation of this message.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer("(");
    String temp;
    // The performative comes first with no keyword; orderedKeys() leaves it out so it is not
    // printed twice.
    buffer.append((String)get("performative"));
    for (Enumeration e = orderedKeys();  e.hasMoreElements();) {
      buffer.append(" :");
      buffer.append(temp = (String)e.nextElement());
      buffer.append(" ");
      Object value = get(temp);
      // Free text with separators is written quoted, so that it reads back as one value.
      if (value instanceof String && !((String)value).startsWith("(")
          && ((String)value).matches("(?s).*\\s.*"))
        value = new QuotedString((String)value, false);
      buffer.append(value.toString());
    }
    buffer.append(")");
    return buffer.toString();
  }


  /**
   * Returns true if a complete KQML message has been read.
   * @return true if this message is well-formed but complete otherwise false
   */
  public boolean is_complete() {
    return complete;
  }

  /**
   * Consumes all of the of the characters of a message passed in at
   * one time.  This is not the only way of parsing a KQML message,
   * as the consume() method will work with stream and sequencial KQML
   * message input.  However this method is useful in many cases as it
   * consumes an entire message in a single pass.
   */
  void consumeAll(String text) throws MessageX {
    cachedKeys = null;
    for (int i = 0; i < text.length(); i++)
      consume(text.charAt(i));
  }

  /**
   * Called in stream mode to incrementally parse a single KQML message.
   * Throws a MessageX if the message character stream is malformed.
   */
  public void consume(char ch) throws MessageX {
    this.cachedKeys = null;

    // One Message parses exactly one expression; any character after the closing paren is an
    // error, whitespace included.
    if (complete) 
      throw new MessageX("Extraneous trailing characters.");
    
    //
    // This section handles sensitivity to KQML expressions in which the
    // message body is escaped in pound quotes.
    //
    switch (state) {
    case STATE_START:
      if (Character.isWhitespace(ch)) return;
      // The opening paren is turned into a space and the keyword machine is set to await a value
      // for "performative", so the first word is stored as that slot.
      if (ch == '(') {
        parenDepth = 1;
        state = STATE_IN_LIST;
        keywordState = KEYWORD_AWAIT_VALUE; // simulate keyword parsing for performative
        ch = ' ';
        currentKeyword = "performative";
      } else
        throw new MessageX("No left paren at start of message: `" + ch + "'");
      break;
    case STATE_IN_LIST:
      // Quoted text never reaches this branch, so parens inside strings or pound bodies do not
      // change the depth.
      if (ch == '(') {
        parenDepth++;
        break;
      }
      if (ch == ')') {
        parenDepth--;
        if (parenDepth == 0) 
          complete = true;
        break;
      }
      if (ch == '"') {
        state = STATE_IN_STRING;
        break;
      }
      if (ch == '#') {
        state = STATE_POUND_LENGTH;
        poundLength = 0;
        break;
      }
      break;
    case STATE_IN_STRING:
      if (ch == '"') {
        state = STATE_IN_LIST;
        break;
      }
      if (ch == '\\') state = STATE_STRING_ESCAPE;
      break;
    case STATE_STRING_ESCAPE:
      state = STATE_IN_STRING;
      break;
    case STATE_POUND_LENGTH:
      // Reads the decimal length of a pound-quoted string, e.g. "#12" gives poundLength 12.
      if (Character.digit(ch, 10) >= 0) {
        poundLength = poundLength*10 + Character.digit(ch, 10);
      } else if (ch == '"') {
        state = STATE_POUND_BODY;
      } else
        throw new MessageX("Malformed pound-quoted string.");
      break;
    case STATE_POUND_BODY:
      // Once the counted body is used up the same character is parsed again as list text, so no
      // character is lost.
      if (poundLength == 0) {
        state = STATE_IN_LIST;
        consume(ch);
        return;
      } else
        poundLength--;
      break;
    }
    
    //
    // This section handles KQML keyword/value syntax
    //
    switch (keywordState) {
    case KEYWORD_NONE:
      // The closing paren may follow whitespace after the last value.
      if (Character.isWhitespace(ch) || complete) break;
      if (ch != ':')
        throw new MessageX("Malformed Keyword");
      else {
        keywordState = KEYWORD_READING;
        keywordBuffer.setLength(0);
      }
      break;
    case KEYWORD_READING:
      if (Character.isWhitespace(ch)) {
        currentKeyword = new String(keywordBuffer);
        keywordState = KEYWORD_AWAIT_VALUE;
        break;
      }
      keywordBuffer.append(ch);
      break;
    case KEYWORD_AWAIT_VALUE:
      if (!Character.isWhitespace(ch)) {
        keywordState = KEYWORD_READING_VALUE;
        buffer.setLength(0);
        buffer.append(ch);
      }
      break;
    case KEYWORD_READING_VALUE:
      // A value ends at whitespace at the top paren level or at the final paren; nested lists and
      // strings keep their spaces, so "(a b)" stays one value.
      if (complete || (state == STATE_IN_LIST && parenDepth == 1 && Character.isWhitespace(ch))) {
        value = parseValue(new String(buffer));
        keywordState = KEYWORD_NONE;
        // A performative of "null" in any case is not stored, leaving the message without one.
        if (currentKeyword.equals("performative") && ((String)value).equalsIgnoreCase("null"))
          break;
        put(currentKeyword, value);
      } else
        buffer.append(ch);
      break;
    }

    // Embedded languages are resolved only once the whole message is complete.
    if (!complete) return;

    parseEmbeddedValues();
  }

  /**
   * Create a KQML message from a String object.
   * @param string The String to parse into a message.
   * @return returns true if the string formed a valid KQML message
   *         otherwise false
   */
  public boolean parse(String string) {
    cachedKeys = null;
    try {
      // Parsing continues on this object's state, so parse() should be used on a fresh message.
      consumeAll(string);
      if (!complete) return false;

      return true;
    } catch (MessageX io) {
      return false;
    }
  }

  protected void parseEmbeddedValues() throws MessageX {
    String key = null;

    try {
      if (stringClass == null)
        stringClass = Class.forName("java.lang.String");
    } catch (ClassNotFoundException ex) {
      throw new MessageX("Fatal Error");
    }

    for (Enumeration e = keys(); e.hasMoreElements();) {
      try {
        key = (String)e.nextElement();
        Object value = get(key);
        Class valueClass = value.getClass();

        // Only raw String values are resolved; values already turned into Language objects or
        // quoted strings are skipped.
        if (valueClass  != stringClass) continue;

        String lang = null;

        // The content slot is typed by the message's language slot; other slots by the static
        // fieldTypes table.
        if (key.equals("content"))
          lang = (String)get("language");
        else
          lang = (String)fieldTypes.get(key);

        if (lang == null) continue;

        String className = (String)languageClasses.get(lang);
        if (className == null) continue;

        Class c = ClassAliases.forName(className);
        // Plain text languages keep the raw String.
        if (c == null || c == stringClass) continue;

        Language l = (Language)c.newInstance();
        l.parse((String)value);
        // Replacing a value under an existing key while enumerating keys() leaves the table's size
        // unchanged.
        put(key, l);
      } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
        // A language class that cannot be loaded or created only logs and leaves the raw string in
        // place.
        System.out.println("Error parsing field " + key);
      }
    }
  }

  /**
   * This method determines if a String parsed from a KQML message should be
   * represented as a String or a QuotedString object.
   */
  private Object parseValue(String str) {
    // Empty values stay as plain strings.
    if (str.length() < 1) return str;
    
    //
    // An expression is encapsulated within double-quotes by KQML if it
    // contains separators or begins with a double-quote
    //
    if (str.charAt(0) == '"')
      return new QuotedString(str, true);

    //
    // A leading pound sign marks a pound-quoted string
    //
    if (str.charAt(0) == '#')
      return new StringCodec(str, true);
    else
      return str;
  }

  //
  // This method tests two messages for equality.  Two messages are equal if the second 
  // test message has at least all the valued of *this*.  
  // 
  public boolean equals(Message m2) {
    try {
      Vector inter = new Vector(this.size());
      String key;

      Enumeration e = keys();
      while(e.hasMoreElements()) {
        key = (String)e.nextElement();
        if (m2.containsKey(key)) {
          inter.addElement(key);
        }
      }

      // Performative is checked first and content last, so cheap mismatches fail before content is
      // compared.
      if (inter.contains("performative")) {
        inter.removeElement("performative");
        inter.insertElementAt("performative", 0);
      }

      if (inter.contains("sender")) {
        inter.removeElement("sender");
        inter.addElement("sender");
      }
      if (inter.contains("receiver")) {
        inter.removeElement("receiver");
        inter.addElement("receiver");
      }

      if (inter.contains("content")) {
        inter.removeElement("content");
        inter.addElement("content");
      }
      int len = inter.size();

      // Allowing extra remote fields still requires every local key to be in m2, unless extra
      // local fields are also ignored.
      if (ignoreExtraMessage) {
        if (ignoreExtraLocal || size() == len) {
        } else {
          return false;
        }
      } else if (ignoreExtraLocal) {
        if (m2.size() == len) {
        } else {
          return false;
        }
      } else if (size() == len && m2.size() == len) {
        // Just ignore and goto next case.
      } else {
        return false;
      }

      int i = -1;
      while(++i < inter.size()) {
        key = (String)inter.elementAt(i);

        if (key.equals("content")) {
          String contentLang = (String)get("language");
          String msgLanguage = (String)m2.get("language");

          // A content match needs the same language on both sides and one of the four listed
          // languages; otherwise the messages do not match.
          if(contentLang == null || !contentLang.equals(msgLanguage)) {
            throw new ErrorMessageException("Language/ontology do not match.");
          }

          if (contentLang.equals("kqml") ||
              contentLang.equals("kif0") ||
              contentLang.equals("jif") ||
              contentLang.equals("ascii")) {
          } else {
            throw new ErrorMessageException("Jackal 3.0 unfamiliar with  language.");
          }

          if (!get(key).equals(m2.get(key))) return false;
          
        } else if (!get(key).equals(m2.get(key))) {
          return false;
        }
      }

      return true;
    } catch(ErrorMessageException eme) {
      return false;
    }
  }

  /**
   *  Sets up matching so that extra fields of the other message are ignored
   *  while every local field must be present in it.
   */
  public void subsumption_mode() {
    ignore_extra_message_fields(true);
    ignore_extra_local_fields(false);
  }

  public void ignore_extra_local_fields(boolean b) {
    ignoreExtraLocal = b;
  }

  public boolean ignore_extra_local_fields() {
    return ignoreExtraLocal;
  }

  public void ignore_extra_message_fields(boolean b) {
    ignoreExtraMessage = b;
  }

  public boolean ignore_extra_message_fields() {
    return ignoreExtraMessage;
  }
  //
  // Constructors
  //

  /**
   * Creates a message from a well formed KQML message string. 
   */
  public Message(String string) throws MessageX {
    this();
    if (!parse(string)) throw new MessageX("Malformed message");
  }

  /**
   * Empty message body constructor, appropriate for asynchronous message
   * creation.
   */
  public Message() {
    // A load factor of 0.7 with a starting capacity of 10.
    super(10, 0.7f);
    ignoreExtraLocal = false;
    cachedKeys = null;
    slotNames = new String[] { 
      "sender", "receiver", "language", "ontology", "force", "in-reply-to", "reply-with", "content","from",
      "to", "cc"
    };
    // Every message starts with the same default slot order for printing.
    slotOrder = set_slot_output_order(slotNames);
    state = STATE_START;
    keywordBuffer = new StringBuffer();
    buffer = new StringBuffer(512);
    complete = false;
  }

  static {
    // Sender and receiver are parsed as fqan; the language names map to class names loaded in
    // parseEmbeddedValues().
    fieldTypes.put("sender", "fqan");
    fieldTypes.put("receiver", "fqan");
    languageClasses.put("fqan", "agent.messaging.FQAN");
    languageClasses.put("kqml", "agent.messaging.Message");
    languageClasses.put("jif", "agent.messaging.Jif");
    languageClasses.put("string", "java.lang.String");
    languageClasses.put("ascii", "java.lang.String");
    languageClasses.put("text", "java.lang.String");
  }
}
