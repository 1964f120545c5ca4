/*
 * Raised by QueryingFactory with the unsupported type code as its message.
 */
package org.brivobex.data.consumer.exceptions;

public class QueryingTypeUnSupportedException extends QueryingException {
    public QueryingTypeUnSupportedException(String message) {
        super(BizStatusCode.unSupportedQueryingType, message);
    }
}
