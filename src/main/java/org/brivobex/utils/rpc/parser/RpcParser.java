package org.brivobex.utils.rpc.parser;

/**
 * RPC 应答数据解析器：把应答中 data 的 JSON 文本转为 {@link #getReturnType()}。
 *
 * @param <T> 服务方法的返回类型
 */
public interface RpcParser<T> {

    /**
     * @return 本解析器负责的服务方法返回类型
     */
    Class<T> getReturnType();

    /**
     * @param content data 的 JSON 文本
     * @return 解析结果
     */
    T parse(String content);
}
