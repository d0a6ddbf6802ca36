package J3;

/**
 * A name that could not be checked in; unchecked. The no-argument form returns null from
 * getMessage.
 */
class DuplicateNameX extends RuntimeException {
  private String message;

  public DuplicateNameX() { }

  public DuplicateNameX(String _message) {
    message = _message;
  }

  public String getMessage() { return message; }
}
