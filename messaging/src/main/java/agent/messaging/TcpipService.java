package agent.messaging;

/**
 * TCP/IP transport service running in transport mode 1.
 */
class TcpipService extends TransportService{

  /**
   * Initializes TCP/IP services.
   * @param text The initialization expression, which is extended with the
   *              transport mode before being passed on.
   */
  public boolean init(String text) {
    String realInit = null;
    try {
      // Same as the mode 2 service, but adds transport mode 1.
      Jif jif = new Jif(text);
      jif.make_list();
      jif.add(new Jif("(transport_mode \"1\")"));
      jif.make_tuple();
      realInit = jif.toString();
    } catch (JifX e) {
      return false;
    }

    return super.init(realInit);
  }

}
