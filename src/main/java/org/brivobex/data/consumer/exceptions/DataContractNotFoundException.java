/*
 * Raised with the notFoundDataContract code and the given message.
 */
package org.brivobex.data.consumer.exceptions;

public class DataContractNotFoundException extends QueryingException {
    public DataContractNotFoundException(String message) {
        super(BizStatusCode.notFoundDataContract, message);
    }
}
