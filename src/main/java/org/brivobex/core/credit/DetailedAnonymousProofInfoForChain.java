package org.brivobex.core.credit;

import lombok.Data;

/**
 * Detail entry of the chain report: idno factor and proof, an MD5 text, and an upload time that
 * can be null.
 */
@Data
public class DetailedAnonymousProofInfoForChain {

    private long idnoFactor;

    private String idnoProof;

    private String md5;

    private Long uploadedTimestamp;
}
