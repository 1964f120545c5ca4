/*
 * Unchecked exception for RPC failures, with or without an underlying cause.
 */
package org.brivobex.utils.rpc;

/**
 * RPC 调用异常。
 */
public class RpcException extends RuntimeException {

    public RpcException(String message) {
        super(message);
    }

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
