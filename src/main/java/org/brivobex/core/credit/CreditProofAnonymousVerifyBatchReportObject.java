/*
 * Batch report sent to the anonymous verify service. It holds result contents, the sender, the
 * business, contract, query and transaction ids, a timestamp and the signed chain transaction.
 */
package org.brivobex.core.credit;

import lombok.Data;

/**
 * 匿名查询存证报告。
 */
@Data
public class CreditProofAnonymousVerifyBatchReportObject {

    private CreditProofAnonymousVerifyContentObject[] contents;

    private String from;

    private String bizId;

    private String contractId;

    private String queryId;

    private long timestamp;

    private String transactionId;

    /**
     * 签名后的链上事务（JSON）。
     */
    private String actionContext;
}
