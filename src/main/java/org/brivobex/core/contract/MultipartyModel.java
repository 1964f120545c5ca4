/*
 * Multiparty computation settings: enabled flag, minimum number of parties, and formulas.
 */
package org.brivobex.core.contract;

/**
 * 多方计算模型。
 */
public interface MultipartyModel {

    boolean isEnable();

    int getMinParties();

    MultipartyFormula[] getFormulas();
}
