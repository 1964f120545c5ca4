/*
 * Runtime exception carrying an optional status code string beside its message.
 */
package org.brivobex.utils.exception;

/**
 * 带状态码的运行时异常。
 */
public class BaseException extends RuntimeException {

    private final String code;

    /**
     * The constructors without a code leave getCode null; only the two-argument form sets it.
     */
    public BaseException() {
        super();
        this.code = null;
    }

    public BaseException(String message) {
        super(message);
        this.code = null;
    }

    public BaseException(Throwable cause) {
        super(cause);
        this.code = null;
    }

    public BaseException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
