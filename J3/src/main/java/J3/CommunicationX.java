/*
 * Checked exception whose getMessage returns the given text, or null without one.
 */
package J3;

class CommunicationX extends Exception {
  private String message;

  public CommunicationX() { }
  
  public CommunicationX(String _message) {
    message = _message;
  }

  public String getMessage() { return message; }
}
