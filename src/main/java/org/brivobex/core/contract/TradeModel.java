/*
 * Billing entry of a contract: a trade type byte and a quantity.
 */
package org.brivobex.core.contract;

/**
 * 交易模型：交易类型与数量。
 */
public interface TradeModel {

    byte getTradeType();

    int getQuantity();
}
