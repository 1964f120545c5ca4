/*
 * Checks SignatureUtil against secp256k1 arithmetic from Bouncy Castle. It derives a public key
 * from a WIF, signs texts and decodes the "SIG_K1_" base58 payload. From that payload it checks
 * that r and s are canonical and that s is low, recovers the signer's compressed point and
 * compares it with the decoded public key. Verification must accept only the signed text under the
 * signer's key, and the multi-part sign is compared with signing the joined bytes in the given
 * charset.
 */
package org.brivobex.eos.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;

class SignatureUtilTest {

    private static final String wif = "5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3";

    private static final String pub = "EOS6MRyAjQq8ud7hVNYcfnVPJqcVpscN5So8BhtHuGYqET5GDW5CV";

    // WIF of the 32 bytes 0x11..0x11
    private static final String otherWif = "5HwoXVkHoRM8sL2KmNRS217n1g8mPPBomrY7yehCuXC1115WWsh";

    private static final X9ECParameters curve = CustomNamedCurves.getByName("secp256k1");

    @Test
    void signsCanonicallyAndVerifiesOnlyTheSignedTextUnderTheSignersKey() throws Exception {
        assertEquals(pub, SignatureUtil.publicKey(wif));
        String otherPub = SignatureUtil.publicKey(otherWif);
        // After the "EOS" prefix the key decodes to a 33-byte compressed point followed by 4
        // checksum bytes, 37 in all; only the point is kept.
        byte[] point = Arrays.copyOf(unbase58(pub.substring(3), 37), 33);
        // about half of the first nonces give a non-canonical r, so some of these need a retry
        for (int i = 0; i < 16; i++) {
            String text = "message " + i;
            String sig = SignatureUtil.sign(wif, text);
            assertTrue(sig.startsWith("SIG_K1_"), sig);
            // The payload is 1 recovery byte, 32 bytes of r, 32 bytes of s and 4 checksum bytes,
            // 69 in all.
            byte[] raw = unbase58(sig.substring(7), 69);
            // A value counts as canonical when its first byte has the top bit clear, and it is not
            // a zero byte followed by a byte whose top bit is also clear. This line checks r and
            // the next checks s.
            assertTrue((raw[1] & 0x80) == 0 && !(raw[1] == 0 && (raw[2] & 0x80) == 0), sig);
            assertTrue((raw[33] & 0x80) == 0 && !(raw[33] == 0 && (raw[34] & 0x80) == 0), sig);
            // Low s: s must not exceed n/2.
            assertTrue(new BigInteger(1, Arrays.copyOfRange(raw, 33, 65)).compareTo(curve.getN().shiftRight(1)) <= 0);
            assertArrayEquals(point, recover(raw, text), sig);
            assertTrue(SignatureUtil.verify(pub, text, sig));
            assertFalse(SignatureUtil.verify(pub, text + ".", sig));
            assertFalse(SignatureUtil.verify(otherPub, text, sig));
        }
    }

    @Test
    void multiPartSignSignsThePartsJoinedInTheCharset() throws Exception {
        // The empty part adds no bytes. Verifying the same text as UTF-8 gives other bytes for the
        // Chinese characters, so it fails.
        String sig = SignatureUtil.sign(wif, "GBK", "数据", "q-1", "", "42");
        assertEquals(SignatureUtil.sign(wif, "数据q-142".getBytes("GBK")), sig);
        assertTrue(SignatureUtil.verify(pub, "数据q-142", sig, "GBK"));
        assertFalse(SignatureUtil.verify(pub, "数据q-142", sig, "UTF-8"));
    }

    //由签名恢复压缩公钥: Q = r^-1 (sR - eG), R 由 r 与 recovery id 得到
    private static byte[] recover(byte[] raw, String text) throws Exception {
        BigInteger n = curve.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(raw, 1, 33));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(raw, 33, 65));
        // Assumes the compact header 27 + 4 + recId for a compressed key. The low bit of recId
        // picks the y parity (prefix 02 or 03), and the high bit adds n to r to get R's x.
        int recId = raw[0] - 31;
        byte[] x = BigIntegers.asUnsignedByteArray(32, r.add(n.multiply(BigInteger.valueOf(recId >> 1))));
        ECPoint big = curve.getCurve().decodePoint(org.bouncycastle.util.Arrays.prepend(x, (byte) (2 + (recId & 1))));
        // The digest is SHA-256 over the UTF-8 bytes, so the recovered point matches only if sign
        // hashes the text the same way.
        BigInteger e = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        BigInteger ri = r.modInverse(n);
        // Q = r⁻¹(sR − eG), computed as (s·r⁻¹)R + (−e·r⁻¹)G, with both factors reduced mod n.
        return ECAlgorithms.sumOfTwoMultiplies(big, s.multiply(ri).mod(n), curve.getG(), e.negate().multiply(ri).mod(n))
                .getEncoded(true);
    }

    /**
     * Base58 read as one big number and written into exactly length bytes. Leading zero bytes come
     * from the fixed length, and a value that needs more bytes makes asUnsignedByteArray throw.
     */
    private static byte[] unbase58(String text, int length) {
        BigInteger v = BigInteger.ZERO;
        for (char c : text.toCharArray()) {
            v = v.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(
                    "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".indexOf(c)));
        }
        return BigIntegers.asUnsignedByteArray(length, v);
    }
}
