package J3;

/**
 * A transport address that is not host:port.
 */
class MalformedAddressX extends Exception {
  /**
   * Kept here rather than passed to Exception, so only this getMessage override returns it.
   */
  private String message;

  public MalformedAddressX(String _message) {
    message = _message;
  }

  public String getMessage() { return message; }
}
