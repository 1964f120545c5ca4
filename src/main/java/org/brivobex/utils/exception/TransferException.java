/*
 * Extends BaseException so that a numeric status such as 404 reads back from getCode as the string
 * "404".
 */
package org.brivobex.utils.exception;

/**
 * 远端应答失败：携带对方的状态码与消息。
 */
public class TransferException extends BaseException {

    public TransferException(int code, String message) {
        this(String.valueOf(code), message);
    }

    public TransferException(String code, String message) {
        super(code, message);
    }
}
