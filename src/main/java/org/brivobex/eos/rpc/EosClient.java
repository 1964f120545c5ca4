package org.brivobex.eos.rpc;

import java.util.Map;

import org.brivobex.eos.domain.account.Account;
import org.brivobex.eos.domain.table.TableRow;
import org.brivobex.eos.domain.table.TableRowResult;
import org.brivobex.eos.domain.transaction.Action;
import org.brivobex.eos.domain.transaction.SignedTransaction;
import org.brivobex.eos.domain.transaction.UnSignTransaction;

/**
 * EOS客户端：读取合约表与账号，构建、签名并推送合约动作。
 * A node's error is thrown as EosException.
 */
public interface EosClient {

    /**
     * 读取合约表的一页。
     */
    TableRowResult getTableRow(TableRow tableRow);

    /**
     * 读取账号及其权限。
     */
    Account getAccount(String accountName);

    /**
     * 构建未签名交易：节点打包参数，参考块取自当前头块。
     * The transaction expires 60 seconds from now unless setExpiration changes it before signing.
     */
    UnSignTransaction invokeContract(Action action, Map<String, Object> data);

    /**
     * 构建、签名并推送交易。
     *
     * @return 交易 ID
     */
    String invokeContract(Action action, Map<String, Object> data, String privateKey);

    /**
     * 本地签名，不推送。
     * The signature is over SHA-256(chain id + packed transaction + 32 zero bytes).
     */
    SignedTransaction signTransactionLocally(UnSignTransaction transaction, String privateKey);
}
