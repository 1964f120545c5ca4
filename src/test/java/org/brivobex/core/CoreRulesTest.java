package org.brivobex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.brivobex.core.api.ApiResult;
import org.brivobex.core.api.DefaultApiResultResolving;
import org.brivobex.core.cache.CachingException;
import org.brivobex.core.cache.SerializableCachingService;
import org.brivobex.core.obfuscator.DataObfuscator;
import org.brivobex.core.obfuscator.SimpleDataObfuscator;
import org.brivobex.core.token.RequestToken;
import org.brivobex.core.token.RequestTokenException;
import org.brivobex.core.transaction.TransactionObject;
import org.brivobex.eos.utils.SignatureUtil;
import org.brivobex.stubs.StandIns;
import org.brivobex.utils.DigestUtils;
import org.brivobex.utils.exception.TransferException;

class CoreRulesTest {

    private static final String wif = "5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3";

    /**
     * A second key, whose token request is expected to fail with RequestTokenException.
     */
    private static final String otherWif = "5HwoXVkHoRM8sL2KmNRS217n1g8mPPBomrY7yehCuXC1115WWsh";

    /**
     * Only code "0" counts as ok; the test JSON sets code, message and data.
     */
    static class Result implements ApiResult<String> {
        public String code;
        public String message;
        public String data;

        @Override
        public boolean isOk() {
            return "0".equals(code);
        }

        @Override
        public String getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String getData() {
            return data;
        }
    }

    @Test
    void serializableCacheStoresObjectsAsJsonOfTheCallersCache() {
        // In-memory cache that ignores expire, so entries never lapse during the test.
        SerializableCachingService cache = new SerializableCachingService() {
            private final Map<String, String> map = new HashMap<>();

            @Override
            public String get(String name) {
                return map.get(name);
            }

            @Override
            public void put(String name, String content, int expire) {
                map.put(name, content);
            }
        };
        TransactionObject trx = new TransactionObject();
        trx.setId("t1");
        trx.setScope("ct.plain");
        trx.setQuantity(3);
        cache.putObject("t", trx);
        // The stored JSON must read back as an object equal to the one written.
        assertEquals(trx, cache.getObject("t", TransactionObject.class));
        // A name that was never stored reads as null rather than throwing.
        assertNull(cache.getObject("none", TransactionObject.class));
        // A raw put skips serialization, so getObject meets malformed JSON and must report it as
        // CachingException.
        cache.put("bad", "{not json", 1);
        assertThrows(CachingException.class, () -> cache.getObject("bad", TransactionObject.class));
    }

    @Test
    void apiResultGivesDataOrTheResultsErrorOrBizException() {
        DefaultApiResultResolving resolving = new DefaultApiResultResolving();
        assertEquals("d", resolving.resolve("{\"code\":\"0\",\"data\":\"d\"}", Result.class));
        // A non-ok result surfaces its own code and message through TransferException.
        TransferException e = assertThrows(TransferException.class,
                () -> resolving.resolve("{\"code\":\"7\",\"message\":\"no\"}", Result.class));
        assertEquals("7", e.getCode());
        assertEquals("no", e.getMessage());
        // Text that is not JSON fails differently, with BizException.
        assertThrows(BizException.class, () -> resolving.resolve("{not json", Result.class));
    }

    @Test
    void obfuscatorMixesKeyPrefixesWithDecoys() {
        DataObfuscator obfuscator = SimpleDataObfuscator.defaultObfuscator;
        String[] keys = {"a", "b"};
        // Two keys with 3 and 6 must give five entries of six characters each, and the first six
        // hex characters of each key's MD5 must be among them.
        String[] out = obfuscator.obfuscate(keys, 3, 6);
        assertEquals(5, out.length);
        assertTrue(Arrays.stream(out).allMatch(s -> 6 == s.length()));
        for (String key : keys) {
            assertTrue(Arrays.asList(out).contains(DigestUtils.md5(key).substring(0, 6)), key);
        }
        // The two-argument form must equal the MD5 of both strings joined, here md5("kr").
        assertEquals(DigestUtils.md5("k" + "r"), obfuscator.obfuscate("k", "r"));
    }

    @Test
    void requestTokenIsReusedUntilExpiredAndRefusedForAWrongKey() throws Exception {
        StandIns standIns = StandIns.start(0);
        try {
            String url = standIns.base() + "/wallet";
            RequestToken token = new RequestToken("consumer1", signer(wif), url);
            // Two calls on the same token return the same text while it is unexpired.
            assertEquals(token.getToken(), token.getToken());
            RequestToken shortLived = new RequestToken("consumer1", signer(wif), url, 1);
            String first = shortLived.getToken();
            // The 5 ms sleep is expected to let the lifetime given as 1 run out, so the next
            // getToken must produce a new token.
            Thread.sleep(5);
            assertNotEquals(first, shortLived.getToken());
            // A token signed with the other key must be refused with RequestTokenException.
            assertThrows(RequestTokenException.class,
                    () -> new RequestToken("consumer1", signer(otherWif), url).getToken());
        } finally {
            // Stopped in finally, so the service does not outlive a failing assertion.
            standIns.stop();
        }
    }

    private static Function<String, String> signer(String key) {
        // Wraps the checked exception from sign so the signer fits Function.
        return text -> {
            try {
                return SignatureUtil.sign(key, text);
            } catch (Exception cause) {
                throw new IllegalStateException(cause);
            }
        };
    }
}
