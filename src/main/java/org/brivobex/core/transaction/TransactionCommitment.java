/*
 * Confirms an order after delivery, given the delivered data, the order id and its scope.
 */
package org.brivobex.core.transaction;

/**
 * 交易提交者：数据交付后确认订单。
 */
public interface TransactionCommitment {

    void commit(Object data, String transactionId, String transactionScope);
}
