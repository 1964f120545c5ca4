/*
 * Raised with the invalidCreditConsumer code and the given message.
 */
package org.brivobex.data.consumer.exceptions;

public class InvalidCreditConsumerException extends QueryingException {
    public InvalidCreditConsumerException(String message) {
        super(BizStatusCode.invalidCreditConsumer, message);
    }
}
