package agent.messaging;

/**
 * A generic Exception related to Jif functioning.
 */
public class JifX extends Exception {
    
    private String message;
    
    public String getMessage() {
	return message;
    }
    
    public JifX(String message) {
	this.message = message;
    }
    
    /**
     * Leaves message null, so getMessage() returns null.
     */
    public JifX() {
    }

}
