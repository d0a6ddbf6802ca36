package J3;

/**
 * An unknown transition in a Conversation.
 */
class NoSuchTransitionX extends Exception {
  private String message;

  public NoSuchTransitionX(String _message) {
    message = _message;
  }

  public String getMessage() { return message; }
}
