package org.brivobex.eos.rpc.api;

import java.util.Map;

import org.brivobex.eos.domain.account.Account;
import org.brivobex.eos.domain.chain.ChainInfo;
import org.brivobex.eos.domain.table.TableRow;
import org.brivobex.eos.domain.table.TableRowResult;
import org.brivobex.eos.domain.transaction.SignedTransaction;

/**
 * EOS节点 HTTP 接口（/v1/chain/...）。
 * A node's error reply becomes an EosException.
 */
public interface EosApi {

    /**
     * get_info：链 ID 与头块。
     */
    ChainInfo getChainInfo();

    /**
     * get_account：账号及其权限。
     */
    Account getAccount(String accountName);

    /**
     * get_table_rows：按条件读取合约表。
     */
    TableRowResult getTableRows(TableRow tableRow);

    /**
     * abi_json_to_bin：由节点打包动作参数。
     *
     * @return 打包后的参数，十六进制
     */
    String abiJsonToBin(String code, String action, Map<String, Object> args);

    /**
     * push_transaction：推送已签名交易。
     *
     * @return 交易 ID
     */
    String pushTransaction(SignedTransaction transaction);
}
