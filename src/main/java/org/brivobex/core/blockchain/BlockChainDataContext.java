package org.brivobex.core.blockchain;

import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.extra.DataContractExtResolving;
import org.brivobex.core.credit.CreditProofCapitalAccount;
import org.brivobex.core.transaction.Transaction;

/**
 * 区块链数据上下文。
 * 提供与底层区块链数据交互的能力。
 *
 */
public interface BlockChainDataContext {

    /**
     * 查看EOS公钥。
     * @param account EOS账户名。
     * @return 返回该用户的EOS公钥，若不存在返回null或空字符串。
     */
    String getPublicKey(String account);


    /**
     * Looks up the data contracts of an EOS account, as strings. Unlike getPublicKey, no rule is
     * stated here for an unknown account. Callers should therefore be ready for either null or an
     * empty array. The String form is the one accepted by the getDataContract overload that takes
     * a resolver.
     */
    String[] getDataContracts(String account);

    /**
     * 查看数据合约的详情。
     * @param contractId 合约ID。
     * @return 合约详情。
     */
    DataContract getDataContract(long contractId);

    /**
     * 查看数据合约的详情。
     * @param contractId 合约ID。
     * @return 合约详情。
     */
    DataContract getDataContract(String contractId, DataContractExtResolving resolving);

    /**
     * 查询合约内通过的交易信息。
     * @param account 账户名。
     * @param contract 数据合约。
     * @return 返回通过的交易信息。
     */
    Transaction[] getTransactions(String account, DataContract contract);

    /**
     * 查看通过的交易详情。
     * @param transactionId 交易ID。
     * @return 交易详情。
     */
    Transaction getTransaction(String transactionId, String account, DataContract contract);

    /**
     * 查询合约内已经发布的交易信息。
     * @param account 账户名。
     * @param contract 数据合约。
     * @return 返回发布的交易信息。
     */
    Transaction[] getPublished(String account, DataContract contract);

    /**
     * 查看已经发布的交易详情。
     * @param transactionId 交易ID。
     * @return 交易详情。
     */
    Transaction getPublished(String transactionId, String account, DataContract contract);

    /**
     * 查看资信证明账户信息。
     * @param account 账户名。
     * @return 资信证明账户信息。
     */
    CreditProofCapitalAccount getCreditProofAccount(String account);
}
