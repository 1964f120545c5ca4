/*
 * Unchecked exception for request token failures, built from either a message or a wrapped cause.
 */
package org.brivobex.core.token;

public class RequestTokenException extends RuntimeException {

    public RequestTokenException(String message) {
        super(message);
    }

    public RequestTokenException(Throwable cause) {
        super(cause);
    }
}
