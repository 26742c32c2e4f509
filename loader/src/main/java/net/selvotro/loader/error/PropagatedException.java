package net.selvotro.loader.error;

/**
 * Unchecked wrapper used to rethrow checked exceptions from lambdas.
 *
 * <p>An example of usage is with Exceptions#propagate
 */
public class PropagatedException extends RuntimeException {

    public PropagatedException(Throwable cause) {
        super(cause);
    }

}
