/*
 * Mutable Lombok record for an order. The generated getter returns DataProducerObject[], which
 * still satisfies the interface's DataProducer[] by covariant return.
 */
package org.brivobex.core.transaction;

import lombok.Data;

import org.brivobex.core.contract.DataProducerObject;

/**
 * 交易订单的可写实现。
 */
@Data
public class TransactionObject implements Transaction {

    private String id;

    private String scope;

    private String creator;

    private byte transactionType;

    private byte tradeType;

    private int quantity;

    private DataProducerObject[] producers;

    private long publishTime;
}
