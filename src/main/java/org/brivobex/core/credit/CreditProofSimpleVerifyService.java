/*
 * RPC service that accepts precise-query batch reports; upload returns nothing.
 */
package org.brivobex.core.credit;

/**
 * 精确查询存证服务（RPC）。
 */
public interface CreditProofSimpleVerifyService {

    void upload(CreditProofSimpleVerifyBatchReportObject report);
}
