package agent.messaging;

/**
 * TCP/IP transport service running in transport mode 2.
 */
class Tcpip2Service extends TransportService{

  /**
   * Initializes TCP/IP services.
   * @param text The initialization expression, which is extended with the
   *              transport mode before being passed on.
   */
  public boolean init(String text) {

    String realInit = null;
    try {
      // Wraps the caller's expression in a list and adds transport mode 2 before the shared init
      // runs.
      Jif jif = new Jif(text);
      jif.make_list();
      jif.add(new Jif("(transport_mode \"2\")"));
      jif.make_tuple();
      realInit = jif.toString();
    } catch (JifX e) {
      // An init string that does not parse makes init fail without calling the base class.
      return false;
    }
    return super.init(realInit);
  }

}
