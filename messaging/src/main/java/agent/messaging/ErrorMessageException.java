package agent.messaging;

/**
 * An exception that carries a fixed message text.
**/
class ErrorMessageException extends Exception {
    private String message;
    public String getMessage() {
	return message;
    }
    public ErrorMessageException (String nmessage) {
	message = nmessage;
    }
}
