package org.brivobex.core.message;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.brivobex.core.token.RequestToken;
import org.brivobex.utils.JsonUtils;
import org.brivobex.utils.async.AsyncServerBuilder;
import org.brivobex.utils.async.NonBlockingAsyncServer;
import org.brivobex.utils.async.NonBlockingObject;
import org.brivobex.utils.async.TaskDispatcherServer;
import org.brivobex.utils.exception.TransferException;
import org.brivobex.utils.http.HttpClient;
import org.brivobex.utils.log.Logger;

/**
 * 链上信息上传：消息在一个异步工作线程上发送，不延迟调用方。
 * <p>
 * Wire form:
 * <pre>
 * POST &lt;messageServiceUrl&gt;      (the url itself, nothing appended)
 * Content-Type: application/json;charset=utf-8
 * user-token: &lt;token.getToken()&gt;
 * body: JsonUtils.toString(message), e.g. for TransactionPublishedMessageData.Data
 *       {"actionType":1,"creator":..,"tradeType":..,"quantity":..,"publishedTime":..,
 *        "tradeTo":[..],"transactionId":..,"contractId":..,"timestamp":..}
 *
 * reply: {"code":0,"message":"ok"}
 * </pre>
 * A reply whose code is not 0, a status other than 2xx, or any other failure (token, IO) goes to
 * the logger, never to the caller. Url, token and logger are those of the last initializeDefault
 * before uploadAsync. The worker runs on {@link TaskDispatcherServer}, so
 * {@code TaskDispatcherServer.shutdown()} (DataQueryClient.dispose) ends it; uploads are then
 * dropped (reported to the logger) until initializeDefault starts a new worker.
 */
public final class SimpleMessageUploader extends NonBlockingAsyncServer implements AsyncServerBuilder {

    /**
     * 请求的头属性。
     */
    private static final String propertyHeadToken = "user-token";

    private static final String okCode = "0";

    /**
     * The running worker, null before the first initializeDefault and after a shutdown.
     * Guarded by SimpleMessageUploader.class, as is settings.
     */
    private static SimpleMessageUploader worker;

    private static Settings settings;

    /**
     * 上传目标。
     */
    private static final class Settings {
        private final String url;
        private final RequestToken token;
        private final Logger logger;

        Settings(String url, RequestToken token, Logger logger) {
            this.url = url;
            this.token = token;
            this.logger = logger;
        }
    }

    /**
     * 一次待上传的消息。
     */
    private static final class Upload implements NonBlockingObject {
        private final TransactionActionMessageData message;
        private final Settings settings;

        Upload(TransactionActionMessageData message, Settings settings) {
            this.message = message;
            this.settings = settings;
        }
    }

    /**
     * 应答报文。
     */
    private static final class Reply {
        public String code;
        public String message;
    }

    private SimpleMessageUploader() {
    }

    /**
     * 设置上传目标；没有运行中的工作线程时启动一个。
     *
     * @param messageServiceUrl 链上信息上传端点地址
     * @param token             请求令牌
     * @param logger            日志提供者（接收上传失败）
     */
    public static synchronized void initializeDefault(String messageServiceUrl, RequestToken token, Logger logger) {
        settings = new Settings(messageServiceUrl, token, logger);
        if (Objects.isNull(worker)) {
            worker = TaskDispatcherServer.newTask(new SimpleMessageUploader());
        }
    }

    /**
     * 异步上传消息，立即返回。
     *
     * @param message 交易动作消息
     */
    public static void uploadAsync(TransactionActionMessageData message) {
        final SimpleMessageUploader w;
        final Settings s;
        synchronized (SimpleMessageUploader.class) {
            w = worker;
            s = settings;
        }
        if (Objects.isNull(w)) {
            Logger logger = Objects.isNull(s) ? Logger.defaultLogger() : s.logger;
            logger.error(new IllegalStateException("消息上传未初始化或已关闭, 消息未上传: " + message.getTransactionId()));
            return;
        }
        w.append(new Upload(message, s));
    }

    @Override
    protected void process(NonBlockingObject object) {
        Upload upload = (Upload) object;
        try {
            send(upload.message, upload.settings);
        } catch (Exception cause) {
            upload.settings.logger.error(cause);
        }
    }

    private static void send(TransactionActionMessageData message, Settings settings) throws Exception {
        String body = JsonUtils.toString(message);
        String content = HttpClient.getConfig()
                .setProperty(propertyHeadToken, settings.token.getToken())
                .setCharset(StandardCharsets.UTF_8.name())
                .post()
                .getResponse(settings.url, body.getBytes(StandardCharsets.UTF_8))
                .getContent();
        Reply reply = JsonUtils.toObject(content, Reply.class);
        if (!okCode.equals(reply.code)) {
            throw new TransferException(reply.code, reply.message);
        }
    }

    @Override
    protected void onShutdown() {
        super.onShutdown();
        synchronized (SimpleMessageUploader.class) {
            // A later initializeDefault starts a new worker.
            if (worker == this) {
                worker = null;
            }
        }
    }
}
