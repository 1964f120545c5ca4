/*
 * Renaming a field changes the JSON text, and therefore the MD5 that is compared against the
 * provider's report summary.
 */
package org.brivobex.core.credit;

import lombok.Data;

/**
 * 匿名查询报文摘要的原文：其 JSON 的 MD5 即数据提供方返回的 reportSummary。
 */
@Data
public class CreditProofAnonymousReportForChain {

    private Long anonymousFactor;

    private String requestedProof;

    private Long returningTimestamp;

    private DetailedAnonymousProofInfoForChain[] detailedProofs;
}
