package org.brivobex.eos.actions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.eos.rpc.EosClient;

/**
 * 发布交易订单：推送 ud.contract::publishorder，授权 account@active。
 * The node adds the order to the "orders" table of the transaction's scope with status 0.
 */
public final class EosTransactionPublishAction extends EosAction {

    private static final String code = "ud.contract";

    private static final String actionName = "publishorder";

    private static final String permission = "active";

    /**
     * The account is the order's creator. A node's error is thrown as TransferException.
     */
    public void invoke(String account, String privateKey, Transaction transaction, EosClient client) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("creator", account);
        parameters.put("order_id", transaction.getId());
        parameters.put("scope", transaction.getScope());
        parameters.put("type", transaction.getTransactionType());
        parameters.put("trade_type", transaction.getTradeType());
        parameters.put("quantity", transaction.getQuantity());
        parameters.put("producers", Arrays.stream(transaction.getProducers())
                .map(DataProducer::getAccount)
                .toArray(String[]::new));
        parameters.put("publish_time", transaction.getPublishTime());

        invokeAction(account, privateKey, actionName, code, parameters, permission, client);
    }
}
