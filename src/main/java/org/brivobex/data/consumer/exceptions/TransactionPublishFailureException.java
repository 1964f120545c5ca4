/*
 * Raised with the failToPublishTransaction code and the given message.
 */
package org.brivobex.data.consumer.exceptions;

public class TransactionPublishFailureException extends QueryingException {
    public TransactionPublishFailureException(String message) {
        super(BizStatusCode.failToPublishTransaction, message);
    }
}
