package DalmeTix.GPIO;

/**
 * GPIO exception
 */
public class GPIOException extends Exception {

    /**
     * Constructs GPIO exception.
     */
    public GPIOException() {
    }

    /**
     * Constructs GPIO exception.
     *
     * @param msg Exception message.
     */
    public GPIOException(String msg) {
        super(msg);
    }

    /**
     * Constructs GPIO exception.
     *
     * @param e Inner exception.
     */
    public GPIOException(Exception e) {
        // Keeps e as the cause; the message becomes e.toString(), or null if e is null.
        super(e);
    }
}
