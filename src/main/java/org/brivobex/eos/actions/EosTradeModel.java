/*
 * Immutable trade model built from chain values. getTradeType returns the stored mode byte
 * unchanged, and the quantity is kept exactly as given.
 */
package org.brivobex.eos.actions;

import org.brivobex.core.contract.TradeModel;

/**
 * EOS合约计费配置：交易类型（mode）与数量（size）。
 */
public final class EosTradeModel implements TradeModel {

    private final byte mode;

    private final int quantity;

    public EosTradeModel(byte mode, int quantity) {
        this.mode = mode;
        this.quantity = quantity;
    }

    @Override
    public byte getTradeType() {
        return mode;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }
}
