package org.brivobex.core.credit;

import lombok.Data;

/**
 * One precise-query entry: the chain proof, its sender and a timestamp.
 */
@Data
public class CreditProofSimpleVerifyContentObject {

    private BlockChainCreditProofObject proof;

    private String from;

    private long timestamp;
}
