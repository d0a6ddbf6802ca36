package agent.messaging;

/**
 * An exception carrying a plain text message.
 */
class ServiceException extends Exception {
  private String message;

  /**
   * Returns only the text given to the constructor.
   */
  public String getMessage() { return message; }

  public ServiceException(String message) {
    this.message = message;
  }
}
