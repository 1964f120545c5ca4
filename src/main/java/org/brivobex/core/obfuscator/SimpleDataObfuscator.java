/*
 * Hides the real lookup keys among random decoys before they are sent. Decoys are MD5s of fresh
 * random UUIDs, truncated like the keys, so they cannot be told apart by length.
 */
package org.brivobex.core.obfuscator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.brivobex.utils.DigestUtils;

/**
 * 基于 MD5 的数据混淆：每个主键取其 MD5 十六进制的前 size 位，再混入 count 个同长度的干扰项，顺序随机。
 */
public final class SimpleDataObfuscator implements DataObfuscator {

    public static final DataObfuscator defaultObfuscator = new SimpleDataObfuscator();

    private SimpleDataObfuscator() {
    }

    @Override
    public String[] obfuscate(String[] keys, int count, int size) {
        List<String> arr = new ArrayList<>();
        for (String key : keys) {
            arr.add(prefix(DigestUtils.md5(key), size));
        }
        for (int i = 0; i < count; i++) {
            arr.add(prefix(DigestUtils.md5(UUID.randomUUID().toString()), size));
        }
        // Without the shuffle the real keys would always come first. The result has keys.length
        // plus count items, and it is empty for no keys and a count of 0.
        Collections.shuffle(arr);
        return arr.toArray(new String[0]);
    }

    @Override
    public String obfuscate(String key, String random) {
        // The salted digest is returned whole, not truncated, so a reply can be matched against
        // key plus the same random.
        return DigestUtils.md5(key + random);
    }

    private String prefix(String hex, int size) {
        // With size 8, a 32-character hex digest keeps its first 8 characters. A larger size keeps
        // the whole string, and a negative size throws.
        return hex.substring(0, Math.min(size, hex.length()));
    }
}
