/*
 * Unchecked exception that only wraps a cause, so checked cache failures can propagate undeclared.
 */
package org.brivobex.core.cache;

public class CachingException extends RuntimeException {

    public CachingException(Throwable cause) {
        super(cause);
    }
}
