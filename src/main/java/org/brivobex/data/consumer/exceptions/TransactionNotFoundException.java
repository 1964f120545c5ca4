/*
 * Raised with the notFoundTransaction code and the given message.
 */
package org.brivobex.data.consumer.exceptions;

public class TransactionNotFoundException extends QueryingException {
    public TransactionNotFoundException(String message) {
        super(BizStatusCode.notFoundTransaction, message);
    }
}
