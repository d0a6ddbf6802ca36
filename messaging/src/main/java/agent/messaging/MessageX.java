package agent.messaging;

/**
 * This is the top level class for all jkml parsing exceptions.
 */
public class MessageX extends Exception {
  
  //
  // This is the character position where the parse fails (starting at 
  // position 0).  There is a text sub-string $text which is from a KQML
  // message where the parse is generating this error.
  //
  private int position = -1;
  private String text;

  /**
   * A negative position means the position is unknown and is left out of the message.
   */
  public String getMessage() {
    return get_error_type() + " error occurred while parsing ``" + text + "''" +
      ((position < 0) ? ("") : (" at position " + position));
  }

  public String get_error_type() { return "Malformed KQML message"; }

  /**
   * Position counts from 0 in the message text.
   */
  public MessageX(String text, int position) {
    this.text = text;
    this.position = position;
  }

  public MessageX(String text) {
    this.text = text;
  }
}
