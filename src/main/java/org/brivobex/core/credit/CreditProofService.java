package org.brivobex.core.credit;

/**
 * 资信证明服务（RPC）。
 */
public interface CreditProofService {

    /**
     * 按静态证明查询链上证明。
     */
    BlockChainCreditProof getProof(String staticProof);
}
