package cn.com.pc.aaa;

/**
 * Unchecked, so that RbacService methods can throw it without a throws clause.
 */
public class AaaException extends RuntimeException {
    public AaaException(String message) {
        super(message);
    }

    public AaaException(String message, Throwable cause) {
        super(message, cause);
    }
}
