package org.brivobex.core.credit;

/**
 * 资信证明账户信息。
 */
public interface CreditProofCapitalAccount {
}
