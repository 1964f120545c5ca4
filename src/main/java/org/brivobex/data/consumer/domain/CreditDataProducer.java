/*
 * Adds per-transaction credit query state to DataProducerObject: a result code, the keys carried
 * and the key and tokens matched, a proof, the anonymous query result and blacklist data. The
 * two-argument constructor copies the producer's service URI, account and public key into the
 * inherited setters and binds the transaction. All other fields start unset and are filled one by
 * one through setters. Both constructors are package-private, so only code in this package can
 * create instances.
 */
package org.brivobex.data.consumer.domain;

import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.contract.DataProducerObject;
import org.brivobex.core.credit.BlockChainCreditProof;
import org.brivobex.core.transaction.Transaction;

/**
 * 征信数据提供者 主要用于存储征信相关属性
 */
public class CreditDataProducer extends DataProducerObject {

    /**
     * 返回的错误码
     */
    private int code;
    /**
     * 交易中携带的匿名征信传递的主键
     */
    private String[] sourceKeys;
    /**
     * 在系统中匹配到的主键
     */
    private String matchedKey;
    /**
     * 消费方本次交易产生的零知识证明相关参数
     */
    private BlockChainCreditProof proof;
    /**
     * 匹配到的主键对应的静态token
     */
    private String staticKey;
    /**
     * 匹配到的主键对应的动态token
     */
    private String matchedToken;
    /**
     * 本次交易匿名查询到的数据
     */
    private CreditAnonymousSignedQueryData anonymousCreditProof;
    /**
     * 本次交易携带的黑名单数据参数
     */
    private BlacklistParam blacklistParam;
    /**
     * 本次交易
     */
    private Transaction transaction;

    /**
     * Leaves this class's fields at their defaults: code is 0 and every reference is null.
     */
    CreditDataProducer() {
    }

    /**
     * Copies only three producer attributes; a null producer throws NullPointerException on the
     * first call.
     */
    CreditDataProducer(DataProducer producer, Transaction transaction) {
        super.setServiceUri(producer.getServiceUri());
        super.setAccount(producer.getAccount());
        super.setPublicKey(producer.getPublicKey());
        this.transaction = transaction;
    }

    public CreditAnonymousSignedQueryData getAnonymousCreditProof() {
        return anonymousCreditProof;
    }

    public void setAnonymousCreditProof(CreditAnonymousSignedQueryData anonymousCreditProof) {
        this.anonymousCreditProof = anonymousCreditProof;
    }

    public BlockChainCreditProof getProof() {
        return proof;
    }

    public void setProof(BlockChainCreditProof proof) {
        this.proof = proof;
    }

    public int getCode() {
        return code;
    }

    /**
     * Because code is a primitive int, a value of 0 cannot be told apart from a code that was
     * never set.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String[] getSourceKeys() {
        return sourceKeys;
    }

    /**
     * Keeps the caller's array reference rather than a copy, so later changes to that array show
     * through getSourceKeys.
     */
    public void setSourceKeys(String[] sourceKeys) {
        this.sourceKeys = sourceKeys;
    }

    public String getMatchedKey() {
        return matchedKey;
    }

    public void setMatchedKey(String matchedKey) {
        this.matchedKey = matchedKey;
    }

    public String getStaticKey() {
        return staticKey;
    }

    public void setStaticKey(String staticKey) {
        this.staticKey = staticKey;
    }

    public String getMatchedToken() {
        return matchedToken;
    }

    public void setMatchedToken(String matchedToken) {
        this.matchedToken = matchedToken;
    }

    public BlacklistParam getBlacklistParam() {
        return blacklistParam;
    }

    public void setBlacklistParam(BlacklistParam blacklistParam) {
        this.blacklistParam = blacklistParam;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Replaces the transaction bound by the constructor without touching the copied producer
     * fields.
     */
    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }
}
