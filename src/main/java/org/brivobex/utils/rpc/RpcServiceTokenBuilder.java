package org.brivobex.utils.rpc;

/**
 * RPC 请求令牌生成器。
 */
public interface RpcServiceTokenBuilder {

    /**
     * @return 当前的请求令牌
     */
    String buildToken();
}
