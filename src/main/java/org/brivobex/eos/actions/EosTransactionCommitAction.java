package org.brivobex.eos.actions;

import java.util.HashMap;
import java.util.Map;

import org.brivobex.eos.rpc.EosClient;

/**
 * 提交交易订单：推送 ud.contract::commitorder，授权 account@active。
 * The node sets the order of the given scope to status 1 and keeps the data with it.
 */
public final class EosTransactionCommitAction extends EosAction {

    private static final String code = "ud.contract";

    private static final String actionName = "commitorder";

    private static final String permission = "active";

    /**
     * A node's error is thrown as TransferException.
     */
    public void invokeAction(String account,
                             String privateKey,
                             Object data,
                             String transactionId,
                             String transactionScope,
                             EosClient client) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("account", account);
        parameters.put("order_id", transactionId);
        parameters.put("scope", transactionScope);
        parameters.put("data", data);

        invokeAction(account, privateKey, actionName, code, parameters, permission, client);
    }
}
