/*
 * Precise-query counterpart of the anonymous batch report. The envelope of ids, timestamp and
 * signed chain transaction is the same, but each content holds an on-chain proof.
 */
package org.brivobex.core.credit;

import lombok.Data;

/**
 * 精确查询存证报告。
 */
@Data
public class CreditProofSimpleVerifyBatchReportObject {

    private CreditProofSimpleVerifyContentObject[] contents;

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
