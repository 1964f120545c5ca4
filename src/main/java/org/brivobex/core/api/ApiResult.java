/*
 * Generic shape of an API reply: success flag, code, message and typed payload.
 */
package org.brivobex.core.api;

/**
 * 接口请求结果。
 */
public interface ApiResult<T> {

    boolean isOk();

    String getCode();

    String getMessage();

    T getData();
}
