package org.brivobex.eos.exception;

/**
 * EOS节点返回的错误。
 * The code is the node's error code (error.code of the reply, else its code or the HTTP status);
 * the message is the node's description of the error.
 */
public class EosException extends RuntimeException {

    private final int code;

    public EosException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
