/*
 * IllegalArgumentException whose getMessage returns the text given to the constructor, or null
 * when none is given.
 */
package agent.messaging;

 class JifArgumentException
 extends IllegalArgumentException {
 
 	private String message;

	public
	String getMessage () {
	    return message;
	}

	public
 	JifArgumentException (String m) {
	    this.message = m;
 	}

 	public
 	JifArgumentException () {
 	}

 }
