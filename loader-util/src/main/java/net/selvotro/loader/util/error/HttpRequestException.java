/*
 * Checked exception that carries a message and the underlying cause.
 */
package net.selvotro.loader.util.error;

public class HttpRequestException extends Exception {

    public HttpRequestException(String message, Throwable cause) {
        super(message, cause);
    }

}
