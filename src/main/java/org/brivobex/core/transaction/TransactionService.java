/*
 * RPC service that receives order publish reports; upload returns nothing.
 */
package org.brivobex.core.transaction;

/**
 * 交易订单服务（RPC）。
 */
public interface TransactionService {

    void upload(TransactionPublishReportObject report);
}
