/*
 * Parses a JSON response body into the given ApiResult type and returns its data. A result that is
 * not OK becomes a TransferException carrying the result's code and message.
 */
package org.brivobex.core.api;

import org.brivobex.core.BizException;
import org.brivobex.utils.JsonUtils;
import org.brivobex.utils.exception.BaseException;
import org.brivobex.utils.exception.TransferException;

/**
 * 接口请求结果的默认的解析器。
 *
 */
public class DefaultApiResultResolving implements ApiResultResolving {

    @Override
    public final <T> T resolve(String content, Class<? extends ApiResult<T>> resultType) {
        try {
            ApiResult<T> result = getResult(content, resultType);
            if (!result.isOk()) {
                throw new TransferException(result.getCode(), result.getMessage());
            }
            return result.getData();
        } catch (Exception cause) {
            // BaseException instances pass out unchanged; any other failure, such as unparseable
            // content, is wrapped in BizException.
            if (cause instanceof BaseException) {
                throw (BaseException) cause;
            }
            throw new BizException(cause);
        }
    }

    /**
     * Parsing hook that subclasses may override; resolve is final, so a subclass can change only
     * how the content becomes an ApiResult.
     */
    protected <T> ApiResult<T> getResult(String content, Class<? extends ApiResult<T>> resultType) throws Exception {
        return JsonUtils.toObject(content, resultType);
    }
}
