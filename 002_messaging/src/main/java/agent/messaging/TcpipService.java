package agent.messaging;

/**
 * TCP/IP transport service running in transport mode 1.
 */
class TcpipService extends TransportService{

  /**
   * Initializes TCP/IP services.
   * @param dummy The initialization expression, which is extended with the
   *              transport mode before being passed on.
   */
  public boolean init(String dummy) {
    String realInit = null;
    try {
      // Same as the mode 2 service, but adds transport mode 1.
      Jif tempJJ = new Jif(dummy);
      tempJJ.make_list();
      tempJJ.add(new Jif("(transport_mode \"1\")"));
      tempJJ.make_tuple();
      realInit = tempJJ.toString();
    } catch (JifX jifx222) {
      return false;
    }

    return super.init(realInit);
  }

}
