/*
 * Read-only view of a trade order: id, owning contract scope, creator, category, trade type and
 * quantity, the producers involved, and the publish time.
 */
package org.brivobex.core.transaction;

import org.brivobex.core.contract.DataProducer;

/**
 * 交易订单。
 */
public interface Transaction {

    /**
     * 订单ID。
     */
    String getId();

    /**
     * 所属合约代码。
     */
    String getScope();

    /**
     * 创建者账户。
     */
    String getCreator();

    /**
     * 交易类别：1 普通，2 匿名，4 资信。
     */
    byte getTransactionType();

    byte getTradeType();

    int getQuantity();

    DataProducer[] getProducers();

    long getPublishTime();
}
