package J3;

/**
 * The console used where no graphical display is wanted: log text goes to standard output.
 */
class NullConsole implements Console {

  private Intercom intercom;
  String agent_name;

  NullConsole(Intercom _intercom, String agentName) {
    intercom = _intercom;
    agent_name = agentName;
  }

  public void log(String text) {
    if(text == null) return;
    System.out.println(text);
  }

  public void critical_stop() { }

}
