/*
 * Mutable Lombok record for a credit proof. The copy constructor converts any
 * BlockChainCreditProof into this form, and a null block number stays null.
 */
package org.brivobex.core.credit;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BlockChainCreditProofObject implements BlockChainCreditProof {

    private Long blockNumber;

    private String sign;

    public BlockChainCreditProofObject(BlockChainCreditProof proof) {
        this.blockNumber = proof.getBlockNumber();
        this.sign = proof.getSign();
    }
}
