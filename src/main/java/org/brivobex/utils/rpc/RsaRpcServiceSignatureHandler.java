package org.brivobex.utils.rpc;

import org.brivobex.eos.utils.SignatureUtil;

/**
 * RPC 请求体签名。
 * <p>
 * Despite the name, the keys are the account's EOS keys (the protocol's private key, the public
 * key from the chain), so bodies are signed with {@link SignatureUtil}. The public key is the one
 * the service verifies with; signing does not need it.
 */
public class RsaRpcServiceSignatureHandler {

    private final String privateKey;

    public RsaRpcServiceSignatureHandler(String privateKey, String publicKey) {
        this.privateKey = privateKey;
    }

    /**
     * 签名。
     *
     * @param content 请求体
     * @return "SIG_K1_..." 签名
     */
    public String sign(String content) {
        try {
            return SignatureUtil.sign(privateKey, content);
        } catch (Exception cause) {
            throw new RpcException("RPC 请求签名失败", cause);
        }
    }
}
