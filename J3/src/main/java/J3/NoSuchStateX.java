package J3;

/**
 * An unknown state in a Conversation.
 */
class NoSuchStateX extends Exception {
  private String message;

  public NoSuchStateX(String _message) {
    message = _message;
  }

  public String getMessage() { return message; }
}
