/*
 * Fixes the status codes for querying errors, each pairing a number with a message. The numbers
 * run from 10000 to 10012, and 90000 is kept for unavailable properties. Because StatusCode has a
 * private constructor, these constants are the only instances.
 */
package org.brivobex.data.consumer.exceptions;

import org.brivobex.core.BizStatus;
import org.brivobex.data.consumer.BizConstants;

public final class BizStatusCode {
    public final static StatusCode errorInner = new StatusCode(10000, BizConstants.msgErrorInner);
    public final static StatusCode notFoundTransaction = new StatusCode(10001, BizConstants.msgNotFoundTransaction);
    public final static StatusCode failToPublishTransaction = new StatusCode(10002, BizConstants.msgFailToPublishTransaction);
    public final static StatusCode notFoundDataContract = new StatusCode(10003, BizConstants.msgNotFoundDataContract);
    public final static StatusCode notFoundDataProducer = new StatusCode(10004, BizConstants.msgNotFoundDataProducer);
    public final static StatusCode unSupportedQueryingType = new StatusCode(10005, BizConstants.msgUnSupportedQueryingType);
    public final static StatusCode unavailableBlockChainSynchronize = new StatusCode(10006, BizConstants.msgUnavailableBlockChainSynchronize);
    /**
     * The message is given inline here instead of being taken from BizConstants.
     */
    public final static StatusCode unSupportedTradeMode = new StatusCode(10007, "交易模型不支持!");
    public final static StatusCode unavailableMultiCalcResult = new StatusCode(10008, BizConstants.msgUnavailableMultiCalcResult);
    public final static StatusCode unsupportedDataObjectFormula = new StatusCode(10009, BizConstants.msgUnsupportedDataObjectFormula);
    public final static StatusCode errorDataObjectFormat = new StatusCode(10010, BizConstants.msgErrorDataObjectFormat);
    public final static StatusCode unsupportedMultiCalcResultResolver = new StatusCode(10011, BizConstants.msgUnsupportedMultiCalcResultResolver);
    public final static StatusCode invalidCreditConsumer = new StatusCode(10012, BizConstants.msgInvalidCreditConsumer);
    public final static StatusCode unavailableProperties = new StatusCode(90000,BizConstants.msgUnavailableProperties);
    public static final class StatusCode extends BizStatus {

        /**
         * Private, so no code outside this class can make new codes.
         */
        private StatusCode(int code, String msg) {
            super(code, msg);
        }
    }
}
