/*
 * Base of the querying exceptions. The public constructors use the errorInner code, while
 * subclasses pass their own code. Each exception reports business type "100" and prefixes its
 * message with its code.
 */
package org.brivobex.data.consumer.exceptions;

import org.brivobex.core.BizException;
import org.brivobex.core.BizStatus;

public class QueryingException extends BizException {

    public QueryingException() {
        this(BizStatusCode.errorInner, "");
    }

    public QueryingException(String message) {
        this(BizStatusCode.errorInner, message);
    }

    public QueryingException(Throwable cause) {
        this(BizStatusCode.errorInner, cause);
    }

    protected QueryingException(BizStatus statusCode, String message) {
        super(statusCode, message);
    }

    protected QueryingException(BizStatus statusCode, Throwable cause) {
        super(statusCode, cause);
    }

    @Override
    protected final String supportBizType() {
        // Final, so every subclass reports the same business type.
        return "100";
    }

    @Override
    public String getMessage() {
        // The result is getCode(), a comma and a space, then the base message.
        return getCode() + ", " + super.getMessage();
    }
}
