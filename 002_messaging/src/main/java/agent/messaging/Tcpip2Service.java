package agent.messaging;

/**
 * TCP/IP transport service running in transport mode 2.
 */
class Tcpip2Service extends TransportService{

  /**
   * Initializes TCP/IP services.
   * @param dummy The initialization expression, which is extended with the
   *              transport mode before being passed on.
   */
  public boolean init(String dummy) {

    String realInit = null;
    try {
      // Wraps the caller's expression in a list and adds transport mode 2 before the shared init
      // runs.
      Jif tempJJ = new Jif(dummy);
      tempJJ.make_list();
      tempJJ.add(new Jif("(transport_mode \"2\")"));
      tempJJ.make_tuple();
      realInit = tempJJ.toString();
    } catch (JifX jifx222) {
      // An init string that does not parse makes init fail without calling the base class.
      return false;
    }
    return super.init(realInit);
  }

}
