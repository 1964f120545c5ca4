/*
 * Supplies a running query with its id, its protocol, its anonymous-matching settings, its
 * contract, and the transactions it opens and ends.
 */
package org.brivobex.data.consumer.domain;

import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.data.consumer.DataQueryProtocol;

/**
 * 查询上下文
 */
public interface QueryContext {

    /**
     * 获取匿名数据类型。
     */
    String getAnonymousType();

    /**
     * 获取匿名匹配key
     */
    String[] getAnonymousKeys();

    /**
     * 获取查询id
     */
    String getQueryId();

    /**
     * 获取查询相关信息
     */
    DataQueryProtocol getProtocol();

    /**
     * The charset defaults to the protocol's HTTP encoding. DefaultQuerying uses it when signing
     * and verifying.
     */
    default String getCharset() {
        return getProtocol().getHttpEncoding();
    }

    /**
     * 获取合约
     */
    DataContract getContract();

    /**
     * 获取交易
     */
    Transaction getTransaction(byte transactionType, DataProducer producer, DataContract contract);

    /**
     * 结束交易
     */
    void doneTransaction(Transaction transaction);


}
