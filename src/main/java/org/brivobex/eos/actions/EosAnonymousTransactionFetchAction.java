/*
 * Fetch action fixed to order type 2, which is the anonymous category in the order type list;
 * everything else is inherited.
 */
package org.brivobex.eos.actions;

/**
 * 匿名交易订单读取器：与 EosTransactionFetchAction 相同，读取类型 2 的订单。
 */
public final class EosAnonymousTransactionFetchAction extends EosTransactionFetchAction {

    private static final byte anonymousType = 2;

    public EosAnonymousTransactionFetchAction(DataProducerAction producerAction) {
        super(producerAction, anonymousType);
    }
}
