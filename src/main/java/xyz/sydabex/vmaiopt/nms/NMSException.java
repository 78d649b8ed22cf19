package xyz.sydabex.vmaiopt.nms;

/**
 * Unchecked failure of a reflective server access in NMSBridge.
 */
public class NMSException extends RuntimeException {

    public NMSException(String message) {
        super(message);
    }

    public NMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
