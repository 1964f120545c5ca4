package org.brivobex.eos.account;

/**
 * Accounts built by EosAccountInitializer can return a null public key when no permission carries
 * one.
 */
public interface EosAccount {

    /**
     * 获取账号名称
     *
     * @return
     */
    String getName();

    /**
     * 获取账号公钥
     *
     * @return
     */
    String getPublicKey();
}
