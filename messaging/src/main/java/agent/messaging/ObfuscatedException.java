/*
 * Checked exception that keeps its message in its own field for getMessage.
 */
package agent.messaging;

class ObfuscatedException extends Exception {

    private String message;

    public String getMessage() {
        return message;
    }

    public ObfuscatedException(String message) {
        this.message = message;
    }

    /**
     * Leaves message null, so getMessage returns null.
     */
    public ObfuscatedException() {
    }
}
