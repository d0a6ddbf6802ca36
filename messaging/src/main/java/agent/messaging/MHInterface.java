/*
 * Declares message_intake for callers, accepting either a Message object or a String, each with
 * target and key strings.
 */
package agent.messaging;

public interface MHInterface {
    public void message_intake(Message in, String target, String key);
    public void message_intake(String in, String target, String key);
}
