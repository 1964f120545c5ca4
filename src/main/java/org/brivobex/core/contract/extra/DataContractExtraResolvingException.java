/*
 * Unchecked exception that wraps the cause when a contract's extension data cannot be resolved.
 */
package org.brivobex.core.contract.extra;

/**
 * 合约扩展数据解析失败。
 */
public class DataContractExtraResolvingException extends RuntimeException {

    public DataContractExtraResolvingException(Throwable cause) {
        super(cause);
    }
}
