/*
 * Builds MD5 hex hashes through DigestUtils by joining the inputs with no separator.
 */
package org.brivobex.utils;

import java.util.Objects;

/**
 * 资信查询的哈希：姓名与证件号的二要素哈希，及加随机因子的哈希，均为 MD5 十六进制。
 */
public final class ProduceHashUtil {

    private ProduceHashUtil() {
    }

    /**
     * 二要素哈希，null 视为空串。
     */
    public static String twoHash(String name, String idNumber) throws Exception {
        // With no separator, ("ab", "c") and ("a", "bc") give the same hash.
        return DigestUtils.md5(Objects.toString(name, "") + Objects.toString(idNumber, ""));
    }

    /**
     * 哈希加随机因子后的哈希。
     */
    public static String randomHash(String hash, String random) throws Exception {
        return DigestUtils.md5(hash + random);
    }
}
