/*
 * On-chain credit proof: a block number that can be null, plus a signature text.
 */
package org.brivobex.core.credit;

/**
 * 链上资信证明：所在区块与数据提供方的签名。
 */
public interface BlockChainCreditProof {

    Long getBlockNumber();

    String getSign();
}
