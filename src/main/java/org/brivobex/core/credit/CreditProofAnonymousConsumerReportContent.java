/*
 * Consumer-side summary of an anonymous query: the per-provider results plus the proof the
 * consumer requested.
 */
package org.brivobex.core.credit;

import java.util.List;

import lombok.Data;

/**
 * 需求方的匿名查询摘要。
 */
@Data
public class CreditProofAnonymousConsumerReportContent {

    private List<CreditProofAnonymousProviderReportContent> anonymousProviderReports;

    private String requestedProof;
}
