/*
 * Report of a published order: the order, the signed chain transaction, the sender and a
 * timestamp.
 */
package org.brivobex.core.transaction;

import lombok.Data;

/**
 * 交易订单发布报告。
 */
@Data
public class TransactionPublishReportObject {

    /**
     * 签名后的链上事务（JSON）。
     */
    private String actionContext;

    private TransactionObject transaction;

    private String from;

    private long timestamp;
}
