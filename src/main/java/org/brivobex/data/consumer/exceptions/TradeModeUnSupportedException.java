/*
 * Raised with the unSupportedTradeMode code. The message names a type and a quantity.
 */
package org.brivobex.data.consumer.exceptions;

public class TradeModeUnSupportedException extends QueryingException {
    public TradeModeUnSupportedException(String message) {
        super(BizStatusCode.unSupportedTradeMode, message);
    }

    public TradeModeUnSupportedException(byte type, int quantity) {
        // For example, type 2 and quantity 3 give the message "2<->3".
        this(type + "<->" + quantity);
    }
}
