package org.brivobex.core.transaction;

import org.brivobex.core.contract.DataContract;

/**
 * 交易发布者
 */
public interface TransactionPublisher {
  /**
   * 发布交易订单
   * @param order 交易订单
   * @param contract 交易依据合约
   * @return 交易订单id
   */
  String publish(Transaction order, DataContract contract);
  /**
   * 发布交易订单
   * @param orderId 交易订单id
   */
  void publish(String orderId);
}
