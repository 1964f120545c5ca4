package org.brivobex.eos.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * EOS签名工具 (secp256k1, K1 格式)
 * <p>
 * 私钥为 WIF 格式, 公钥为 "EOS..." 格式, 签名为 "SIG_K1_..." 格式。签名对象是明文的 SHA-256,
 * 且签名总是 canonical (low-S, r 与 s 满足 EOS 节点的 isCanonical 规则), 公钥可从签名恢复。
 */
public final class SignatureUtil {

    private static final X9ECParameters curve = CustomNamedCurves.getByName("secp256k1");

    private static final ECDomainParameters domain = new ECDomainParameters(curve);

    private static final String alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    private static final String publicKeyPrefix = "EOS";

    private static final String signaturePrefix = "SIG_K1_";

    private SignatureUtil() {
    }

    /**
     * 对数据签名
     *
     * @param privateKey WIF私钥
     * @param data       原始数据, 签名对象为其 SHA-256
     * @return "SIG_K1_..." 签名
     */
    public static String sign(String privateKey, byte[] data) throws Exception {
        BigInteger d = new BigInteger(1, decodePrivateKey(privateKey));
        byte[] hash = digest(new SHA256Digest(), data);
        BigInteger e = new BigInteger(1, hash);
        BigInteger n = domain.getN();
        // RFC6979 deterministic k. A non-canonical result takes the next k of the same sequence.
        HMacDSAKCalculator k = new HMacDSAKCalculator(new SHA256Digest());
        k.init(n, d, hash);
        while (true) {
            BigInteger nonce = k.nextK();
            ECPoint p = domain.getG().multiply(nonce).normalize();
            BigInteger x = p.getAffineXCoord().toBigInteger();
            BigInteger r = x.mod(n);
            BigInteger s = nonce.modInverse(n).multiply(e.add(d.multiply(r))).mod(n);
            if (r.signum() == 0 || s.signum() == 0) {
                continue;
            }
            int recId = (p.getAffineYCoord().testBitZero() ? 1 : 0) | (x.compareTo(n) >= 0 ? 2 : 0);
            if (s.compareTo(n.shiftRight(1)) > 0) {
                // low-S: -s flips the parity of the point that recovers the key
                s = n.subtract(s);
                recId ^= 1;
            }
            byte[] sig = concat(new byte[]{(byte) (27 + 4 + recId)},
                    BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
            if (isCanonical(sig)) {
                return signaturePrefix + base58(concat(sig, signatureChecksum(sig)));
            }
        }
    }

    /**
     * 对明文签名 (UTF-8)
     *
     * @param privateKey WIF私钥
     * @param plaintext  明文
     * @return "SIG_K1_..." 签名
     */
    public static String sign(String privateKey, String plaintext) throws Exception {
        return sign(privateKey, plaintext.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 对多段明文签名
     * <p>
     * The parts are joined in the given order with no separator, and the joined text is encoded in
     * charset; the result equals sign(privateKey, joined bytes).
     *
     * @param privateKey WIF私钥
     * @param charset    编码
     * @param parts      明文各段
     * @return "SIG_K1_..." 签名
     */
    public static String sign(String privateKey, String charset, String... parts) throws Exception {
        return sign(privateKey, String.join("", parts).getBytes(Charset.forName(charset)));
    }

    /**
     * 验证签名 (UTF-8)
     *
     * @param publicKey "EOS..." 公钥
     * @param plaintext 明文
     * @param signature "SIG_K1_..." 签名
     * @return 签名与明文、公钥匹配时为true
     */
    public static boolean verify(String publicKey, String plaintext, String signature) throws Exception {
        return verify(publicKey, plaintext, signature, StandardCharsets.UTF_8.name());
    }

    /**
     * 验证签名
     * <p>
     * A signature that is not "SIG_K1_" text of the right length and checksum, or that does not
     * match, gives false; a malformed public key or a non-base58 character throws.
     *
     * @param publicKey "EOS..." 公钥
     * @param plaintext 明文
     * @param signature "SIG_K1_..." 签名
     * @param charset   明文编码
     * @return 签名与明文、公钥匹配时为true
     */
    public static boolean verify(String publicKey, String plaintext, String signature, String charset)
            throws Exception {
        ECPoint q = curve.getCurve().decodePoint(decodePublicKey(publicKey));
        if (!signature.startsWith(signaturePrefix)) {
            return false;
        }
        byte[] raw = unbase58(signature.substring(signaturePrefix.length()));
        if (raw.length != 69) {
            return false;
        }
        byte[] sig = Arrays.copyOf(raw, 65);
        if (!Arrays.equals(signatureChecksum(sig), Arrays.copyOfRange(raw, 65, 69))) {
            return false;
        }
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, new ECPublicKeyParameters(q, domain));
        return signer.verifySignature(digest(new SHA256Digest(), plaintext.getBytes(Charset.forName(charset))),
                new BigInteger(1, Arrays.copyOfRange(sig, 1, 33)), new BigInteger(1, Arrays.copyOfRange(sig, 33, 65)));
    }

    /**
     * 由WIF私钥得到EOS公钥
     *
     * @param privateKey WIF私钥
     * @return "EOS..." 公钥
     */
    public static String publicKey(String privateKey) throws Exception {
        byte[] point = domain.getG().multiply(new BigInteger(1, decodePrivateKey(privateKey))).getEncoded(true);
        return publicKeyPrefix + base58(concat(point, Arrays.copyOf(digest(new RIPEMD160Digest(), point), 4)));
    }

    //WIF: 0x80 + 32字节私钥 + 双重SHA-256的前4字节
    private static byte[] decodePrivateKey(String wif) {
        byte[] raw = unbase58(wif);
        if (raw.length != 37 || raw[0] != (byte) 0x80 || !Arrays.equals(Arrays.copyOfRange(raw, 33, 37),
                Arrays.copyOf(digest(new SHA256Digest(), digest(new SHA256Digest(), Arrays.copyOf(raw, 33))), 4))) {
            throw new IllegalArgumentException("invalid private key");
        }
        return Arrays.copyOfRange(raw, 1, 33);
    }

    //"EOS" + 33字节压缩公钥 + RIPEMD-160的前4字节
    private static byte[] decodePublicKey(String publicKey) {
        byte[] raw = publicKey.startsWith(publicKeyPrefix)
                ? unbase58(publicKey.substring(publicKeyPrefix.length())) : new byte[0];
        byte[] point = Arrays.copyOf(raw, 33);
        if (raw.length != 37 || !Arrays.equals(Arrays.copyOfRange(raw, 33, 37),
                Arrays.copyOf(digest(new RIPEMD160Digest(), point), 4))) {
            throw new IllegalArgumentException("invalid public key");
        }
        return point;
    }

    //签名校验和: RIPEMD-160(65字节签名 + "K1") 的前4字节
    private static byte[] signatureChecksum(byte[] sig) {
        return Arrays.copyOf(digest(new RIPEMD160Digest(), sig, "K1".getBytes(StandardCharsets.US_ASCII)), 4);
    }

    //EOS isCanonical: r 与 s 的首字节 < 0x80, 且不能有多余的前导零
    private static boolean isCanonical(byte[] sig) {
        return (sig[1] & 0x80) == 0 && !(sig[1] == 0 && (sig[2] & 0x80) == 0)
                && (sig[33] & 0x80) == 0 && !(sig[33] == 0 && (sig[34] & 0x80) == 0);
    }

    private static byte[] digest(Digest digest, byte[]... parts) {
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[Arrays.stream(parts).mapToInt(p -> p.length).sum()];
        int i = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, i, part.length);
            i += part.length;
        }
        return out;
    }

    private static String base58(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        BigInteger v = new BigInteger(1, bytes);
        BigInteger radix = BigInteger.valueOf(58);
        while (v.signum() > 0) {
            BigInteger[] qr = v.divideAndRemainder(radix);
            sb.append(alphabet.charAt(qr[1].intValue()));
            v = qr[0];
        }
        for (int i = 0; i < bytes.length && bytes[i] == 0; i++) {
            sb.append(alphabet.charAt(0));
        }
        return sb.reverse().toString();
    }

    private static byte[] unbase58(String text) {
        BigInteger v = BigInteger.ZERO;
        int zeros = 0;
        for (int i = 0; i < text.length(); i++) {
            int digit = alphabet.indexOf(text.charAt(i));
            if (digit < 0) {
                throw new IllegalArgumentException("invalid base58 character: " + text.charAt(i));
            }
            zeros = (v.signum() == 0 && digit == 0) ? zeros + 1 : zeros;
            v = v.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit));
        }
        byte[] body = v.signum() == 0 ? new byte[0] : BigIntegers.asUnsignedByteArray(v);
        return concat(new byte[zeros], body);
    }
}
