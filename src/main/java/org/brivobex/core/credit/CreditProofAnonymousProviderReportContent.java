/*
 * One provider's anonymous query outcome: hit flag, timestamp and summary, the idno proof, and
 * flags recording whether the idno proof and the summary were verified.
 */
package org.brivobex.core.credit;

import lombok.Data;

/**
 * 单个数据提供方的匿名查询结果。
 */
@Data
public class CreditProofAnonymousProviderReportContent {

    private int code;

    private String name;

    private boolean hit;

    private long timestamp;

    private String summary;

    private String idnoProof;

    private boolean idnoProofVerified;

    private boolean summaryVerified;
}
