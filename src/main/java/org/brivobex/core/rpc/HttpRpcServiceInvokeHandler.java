package org.brivobex.core.rpc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import com.fasterxml.jackson.databind.JsonNode;

import org.brivobex.utils.JsonUtils;
import org.brivobex.utils.exception.TransferException;
import org.brivobex.utils.http.HttpClient;
import org.brivobex.utils.rpc.RpcException;
import org.brivobex.utils.rpc.RpcServiceInvokeHandler;
import org.brivobex.utils.rpc.RpcServiceTokenBuilder;
import org.brivobex.utils.rpc.RsaRpcServiceSignatureHandler;
import org.brivobex.utils.rpc.parser.RpcParser;

/**
 * 基于 Http 的 RPC 调用处理器：服务方法的一次调用即一次 POST。
 * <p>
 * Wire form:
 * <pre>
 * POST &lt;url&gt;/&lt;ServiceSimpleName&gt;/&lt;method&gt;      e.g. .../rpc/TransactionService/upload
 * Content-Type: application/json;charset=utf-8
 * user-token: &lt;tokenBuilder.buildToken()&gt;
 * signature: &lt;signatureHandler.sign(body)&gt;
 * body: JSON of the single argument (JsonUtils.toString), the text {@code null} when there is none
 *
 * reply: {"code":0,"message":"ok","data":&lt;json or null&gt;}
 * </pre>
 * A code other than 0 throws {@code TransferException(code, message)}. {@code data} (its JSON text)
 * becomes the method's return type through the parser whose {@code getReturnType()} is that type,
 * else through {@code JsonUtils.toObject}; a void method, or a null/absent data, gives null.
 * ServiceSimpleName is the simple name of the interface the proxy was created for.
 */
public class HttpRpcServiceInvokeHandler implements RpcServiceInvokeHandler {

    /**
     * 请求的头属性。
     */
    private static final String propertyHeadToken = "user-token";
    private static final String propertyHeadSignature = "signature";

    private static final String okCode = "0";

    private final String url;
    private final RpcServiceTokenBuilder tokenBuilder;
    private final RsaRpcServiceSignatureHandler signatureHandler;
    private final RpcParser<?>[] parsers;

    /**
     * 应答报文。
     */
    private static final class Reply {
        public String code;
        public String message;
        public JsonNode data;
    }

    public HttpRpcServiceInvokeHandler(String url, RpcServiceTokenBuilder tokenBuilder, RsaRpcServiceSignatureHandler signatureHandler, RpcParser<?>... parsers) {
        this.url = url;
        this.tokenBuilder = tokenBuilder;
        this.signatureHandler = signatureHandler;
        this.parsers = parsers;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // The proxy implements exactly the one service interface it was created for.
        String api = url + "/" + proxy.getClass().getInterfaces()[0].getSimpleName() + "/" + method.getName();
        String body = toJson(ensureArgument(method, args));
        String content = HttpClient.getConfig()
                .setProperty(propertyHeadToken, tokenBuilder.buildToken())
                .setProperty(propertyHeadSignature, signatureHandler.sign(body))
                .setCharset(StandardCharsets.UTF_8.name())
                .post()
                .getResponse(api, body.getBytes(StandardCharsets.UTF_8))
                .getContent();
        return parseReply(content, method.getReturnType());
    }

    private Object ensureArgument(Method method, Object[] args) {
        if (Objects.isNull(args) || 0 == args.length) {
            return null;
        }
        if (1 < args.length) {
            throw new RpcException("RPC 服务方法只接受一个参数: " + method.getName());
        }
        return args[0];
    }

    private Object parseReply(String content, Class<?> returnType) {
        try {
            Reply reply = JsonUtils.toObject(content, Reply.class);
            if (!okCode.equals(reply.code)) {
                throw new TransferException(reply.code, reply.message);
            }
            if (void.class == returnType || Void.class == returnType
                    || Objects.isNull(reply.data) || reply.data.isNull()) {
                return null;
            }
            String data = JsonUtils.toString(reply.data);
            RpcParser<?> parser = Arrays.stream(parsers)
                    .filter(p -> returnType.equals(p.getReturnType()))
                    .findFirst()
                    .orElse(null);
            if (Objects.nonNull(parser)) {
                return parser.parse(data);
            }
            return JsonUtils.toObject(data, returnType);
        } catch (IOException cause) {
            throw new UncheckedIOException(cause);
        }
    }

    private static String toJson(Object value) {
        try {
            return JsonUtils.toString(value);
        } catch (IOException cause) {
            throw new UncheckedIOException(cause);
        }
    }
}
