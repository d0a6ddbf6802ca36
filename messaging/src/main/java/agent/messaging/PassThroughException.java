package agent.messaging;

/**
 * Whenever this message is thrown, it is caught and then rethrown.
 **/
public class PassThroughException extends RuntimeException {

}
