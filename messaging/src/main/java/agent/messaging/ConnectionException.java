package agent.messaging;

/**
 * A connection or its socket could not be set up.
 */
class ConnectionException extends Exception {
  /**
   * Kept here because no message reaches the superclass, whose own message stays null; getMessage
   * is overridden to return this text.
   */
  private String message;

  /**
   * Returns only the text given to the constructor.
   */
  public String getMessage() { return message; }

  public ConnectionException(String message) {
    this.message = message;
  }
}
