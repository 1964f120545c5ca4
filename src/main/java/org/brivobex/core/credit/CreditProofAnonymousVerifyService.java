/*
 * RPC service that accepts anonymous-query batch reports; upload returns nothing.
 */
package org.brivobex.core.credit;

/**
 * 匿名查询存证服务（RPC）。
 */
public interface CreditProofAnonymousVerifyService {

    void upload(CreditProofAnonymousVerifyBatchReportObject report);
}
