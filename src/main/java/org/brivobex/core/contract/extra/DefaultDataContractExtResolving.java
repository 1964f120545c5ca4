/*
 * Fetches a data contract's extended API description over HTTP. request POSTs a JSON body naming
 * the contract ID to serviceUrl plus /external/smartcontract, with the token in the user-token
 * header. resolve parses the reply into Response, checks its code and returns the nested Ext,
 * whose Api exposes three parameter groups. The token source and URL are fixed at construction,
 * and the token is read again on every request.
 */
package org.brivobex.core.contract.extra;

import java.nio.charset.StandardCharsets;

import org.brivobex.core.token.RequestToken;
import org.brivobex.utils.JsonUtils;
import org.brivobex.utils.UrlUtils;
import org.brivobex.utils.exception.BaseException;
import org.brivobex.utils.exception.TransferException;
import org.brivobex.utils.http.HttpClient;

/**
 *
 * 「拓展数据结构」默认的解析器。
 */
public class DefaultDataContractExtResolving implements DataContractExtResolving {
	/**
	 * 请求的头属性。
	 */
	private static final String propertyHeadToken = "user-token";
	
    
    private final RequestToken requestToken;
    private final String serviceUrl;

    public DefaultDataContractExtResolving(RequestToken requestToken, String serviceUrl){
        this.requestToken = requestToken;
        this.serviceUrl = serviceUrl;
    }

    private static final class Parameter implements DataContractApiParameter {
        /**
         * 参数名称。
         */
        public String name;
        /**
         * 参数类型。
         */
        public String columnType;

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getType() {
            return columnType;
        }
    }

    /**
     * The getters map the parsed fields onto their roles: commonRequestParams as common,
     * concealQueryRequestParams as anonymous and businesssRequestParams as business parameters.
     */
    private static final class Api implements DataContractApiContext {

        /**
         * 协议请求参数。
         */
        public Parameter[] commonRequestParams;
        /**
         * 匿名请求参数。
         */
        public Parameter[] concealQueryRequestParams;
        /**
         * 业务请求参数
         */
        public Parameter[] businesssRequestParams;

        @Override
        public DataContractApiParameter[] getCommonParameters() {
            return commonRequestParams;
        }

        @Override
        public DataContractApiParameter[] getAnonymousParameters() {
            return concealQueryRequestParams;
        }

        @Override
        public DataContractApiParameter[] getBizParameters() {
            return businesssRequestParams;
        }

    }

    private static final class Ext implements DataContractExt {

        /**
         * 合约API。
         */
        public Api smartContractAPI;

        @Override
        public DataContractApiContext getApiContext() {
            return smartContractAPI;
        }

    }

    private static final class Response {
        /**
         * 返回情况。
         */
        public String code;
        /**
         * 返回信息。
         */
        public String message;
        /**
         * 返回数据。
         */
        public Ext data;

        boolean isOk() {
            // Success is any of the codes "0000", "200" or "0"; a null or any other code counts as
            // failure.
            return "0000".equals(code) || "200".equals(code) || "0".equals(code);
        }
    }

	/**
	 * 请求的API路由器。
	 */
	private static final String apiRouter = "/external/smartcontract";

    @Override
    public DataContractExt resolve(String contractId) {
        String content = request(contractId);
        try {
            // Errors from request are thrown before this try. A code that is not OK becomes a
            // TransferException with the server's code and message. A BaseException passes out
            // unchanged, and any other error, such as unparseable content, becomes
            // DataContractExtraResolvingException.
            Response response = JsonUtils.toObject(content, Response.class);
            if (!response.isOk()) {
                throw new TransferException(response.code, response.message);
            }
            return response.data;
        } catch (Exception cause) {
            if (cause instanceof BaseException) {
                throw (BaseException) cause;
            }
            throw new DataContractExtraResolvingException(cause);
        }
    }


    /**
     * 发起请求。
     *
     * @param contractId 数据合约ID。
     * @return 返回接收的JSON报文。
     */
    private String request(String contractId) {
        try {
            String url = UrlUtils.removeLastPathSymbol(serviceUrl);
            url += apiRouter;
            // Any failure while fetching the token or building, sending or reading the POST is
            // wrapped in DataContractExtraResolvingException.
            return HttpClient.getConfig().setProperty(propertyHeadToken, requestToken.getToken())
                    .setCharset(StandardCharsets.UTF_8.name())
                    .post().getResponse(url, ensureQueryData(contractId))
                    .getContent();
        } catch (Exception cause) {
            throw new DataContractExtraResolvingException(cause);
        }
    }

    /**
     * 请求数据。
     *
     * @param contractId 数据合约ID。
     * @return 请求数据（已编码）。
     */
    private byte[] ensureQueryData(String contractId) throws Exception {
        // 转义反斜杠与引号，避免破坏JSON结构
        String account = String.valueOf(contractId).replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are escaped before quotes so that the backslashes added for quotes are not
        // doubled. For example, a"b becomes {"account":"a\"b"}, and a null ID is sent as the text
        // null.
        String body = "{\"account\":\"" + account + "\"}";
        // The body is encoded as UTF-8, the same charset set on the request.
        return body.getBytes(StandardCharsets.UTF_8.name());
    }
}
