/*
 * An exception whose getMessage returns the text given at construction.
 */
package agent.messaging;

class TextException extends Exception {

  private String message;

  public String getMessage() { return message; }

  public TextException(String message) {
    this.message = message;
  }

}
