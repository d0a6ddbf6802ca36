package agent.messaging;

public interface TransportProtocol {

  public void express_enable(MHInterface mh);

  /**
   * Returns the next received message text; the collector treats null as the transport having shut
   * down.
   */
  public String fetch();

  public String protocol_name();

  /**
   * Returns the layer-4 address of this agent.
   * @return A string describing the way that peers can send
   *         messages to this agent.
   */
  public String address();

  /**
   * Shuts down a transport protocol.
   */
  public boolean shutdown();

  /**
   * Disable service on a transport protocol.
   * @return true if the transport protocol was successfully disabled,
   * false otherwise.
   */
  public boolean stop_service();

  /**
   * Set the intercom pointer for the transport protocol.
   * @param ic  An intercom reference
   */
  public void bind(Intercom ic);

  /**
   * Enable service on a transport protocol.
   * @return true if the transport protocol was successfully enabled, false
   *         otherwise.
   */
  public boolean start_service();

  /**
   * Configures the transport from a text expression; returns false if it cannot be used.
   */
  public boolean init(String text);

  /**
   * Send a message via transport protocol.
   * @param msg A Message object representing the datagram.
   * @param transportAddress A string representing the address to which
   *                         the datagram is sent.
   * @return A string describing the result of the send.
   */
  public String send_message(Message msg, String transportAddress);

}
