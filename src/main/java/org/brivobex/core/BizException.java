/*
 * Business exception whose code comes from an optional BizStatus. When a status was given, getCode
 * returns its numeric code as decimal text. Otherwise it returns supportBizType, which subclasses
 * override and which is 000 here.
 */
package org.brivobex.core;

import java.util.Objects;

import org.brivobex.utils.exception.BaseException;

/**
 * 业务异常。getCode() is the status code as text; without a status, the business type of the
 * subclass.
 */
public class BizException extends BaseException {

    /**
     * Null for the three constructors that take no status; that is what makes getCode fall back to
     * supportBizType.
     */
    private final BizStatus status;

    public BizException() {
        super();
        this.status = null;
    }

    public BizException(String message) {
        super(message);
        this.status = null;
    }

    public BizException(Throwable cause) {
        super(cause);
        this.status = null;
    }

    public BizException(BizStatus status, String message) {
        super(message);
        this.status = status;
    }

    public BizException(BizStatus status, Throwable cause) {
        super(cause);
        this.status = status;
    }

    /**
     * 业务类型，由子类覆盖。
     */
    protected String supportBizType() {
        return "000";
    }

    @Override
    public String getCode() {
        if (Objects.isNull(status)) {
            return supportBizType();
        }
        return String.valueOf(status.getCode());
    }
}
