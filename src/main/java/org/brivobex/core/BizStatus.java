/*
 * Pairs a numeric code with a message. The constructor is protected, so codes are created only
 * here or in subclasses, such as ok with code 0.
 */
package org.brivobex.core;

/**
 * 业务状态码。Subclasses in other packages declare their own codes.
 */
public class BizStatus {

    /**
     * 成功：数据生产者应答成功时携带的状态。
     */
    public static final BizStatus ok = new BizStatus(0, "OK");

    private final int code;

    private final String msg;

    protected BizStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
