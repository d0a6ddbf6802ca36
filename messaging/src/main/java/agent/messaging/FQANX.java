package agent.messaging;

// An exception thrown when an FQAN is found to be invalid

public class FQANX extends Exception {
    
    private String message;
    
    public String getMessage() {
	return message;
    }
    
    public FQANX(String message) {
	this.message = message;
    }
    
    /**
     * Leaves message null, so getMessage() returns null.
     */
    public FQANX() {
    }

}
