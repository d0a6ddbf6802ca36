package J3;

/**
 * A registration request that cannot be served.
 */
class RegisterX extends Exception {
  /**
   * It carries no message.
   */
  public RegisterX() { }
}
