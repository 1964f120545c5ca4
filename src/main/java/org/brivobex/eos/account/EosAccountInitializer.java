/*
 * Builds an EosAccount for a named account by fetching that account from the node through
 * EosClient and taking the first non-empty public key found in its permissions. newInstance checks
 * the name, then hands the lookup to a single shared instance. ensurePublicKey walks permissions,
 * then their required auths, then their key lists, and ensureKey picks the first usable key in
 * each list. The result is a fixed name/key pair, and the key is null when no permission carries a
 * usable key.
 */
package org.brivobex.eos.account;

import java.util.List;
import java.util.Objects;

import org.brivobex.eos.domain.account.EosKey;
import org.brivobex.eos.domain.account.Permission;
import org.brivobex.eos.domain.account.RequiredAuth;
import org.brivobex.eos.rpc.EosClient;
import org.brivobex.utils.StringUtils;

/**
 * EOS账号初始化器
 *
 */
public final class EosAccountInitializer {

    /**
     * Fixed pair returned by newInstance; both values are set once in the constructor.
     */
    private static final class Account implements EosAccount {

        private final String name;

        private final String publicKey;

        Account(String name, String publicKey) {
            this.name = name;
            this.publicKey = publicKey;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPublicKey() {
            return publicKey;
        }
    }


    /**
     * Holds no state; it exists only so the instance methods can be used as method references in
     * the stream.
     */
    private static final EosAccountInitializer initializer = new EosAccountInitializer();

    private EosAccountInitializer() {
    }

    /**
     * 获取eos主账号
     *
     * @param account 账号
     * @param client  eos客户端
     * @return
     */
    public static EosAccount newInstance(String account, EosClient client) {
        // A null or empty name is rejected before any RPC is made.
        if (StringUtils.isNullOrEmpty(account)) {
            throw new IllegalArgumentException("account is required !");
        }

        String publicKey = initializer.ensurePublicKey(account, client);

        return new Account(account, publicKey);
    }

    //解析账号上的公钥信息
    private String ensurePublicKey(String accountName, EosClient client) {
        // Permissions are scanned in the order the node returns them, so the first permission
        // whose key list yields a usable key decides the result. If none does, the result is null.
        return client.getAccount(accountName)
                .getPermissions()
                .stream()
                .filter(Objects::nonNull)
                .map(Permission::getRequiredAuths)
                .filter(Objects::nonNull)
                .map(RequiredAuth::getKeys)
                .filter(Objects::nonNull)
                .map(this::ensureKey)
                .filter(StringUtils::isNotNullOrEmpty)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns null for a list with no usable key, so the outer filter moves on to the next
     * permission.
     */
    private String ensureKey(List<EosKey> keys) {
        return keys
                .stream()
                .filter(Objects::nonNull)
                .map(EosKey::getKey)
                .filter(StringUtils::isNotNullOrEmpty)
                .findFirst()
                .orElse(null);
    }
}
