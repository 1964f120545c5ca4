package org.brivobex.core.contract;

/**
 * 数据生产者。
 */
public interface DataProducer {

    /**
     * 账户名。
     */
    String getAccount();

    /**
     * 服务地址。
     */
    String getServiceUri();

    /**
     * EOS公钥。
     */
    String getPublicKey();
}
