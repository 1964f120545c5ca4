package org.brivobex.core.api;

/**
 * 接口请求结果解析器。
 */
public interface ApiResultResolving {

    <T> T resolve(String content, Class<? extends ApiResult<T>> resultType);
}
