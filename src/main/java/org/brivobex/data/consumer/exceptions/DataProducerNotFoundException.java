/*
 * Carries the notFoundDataProducer code. The no-argument form uses an empty message.
 */
package org.brivobex.data.consumer.exceptions;

public class DataProducerNotFoundException extends QueryingException {
    public DataProducerNotFoundException() {
        this("");
    }

    public DataProducerNotFoundException(String message) {
        super(BizStatusCode.notFoundDataProducer, message);
    }
}
