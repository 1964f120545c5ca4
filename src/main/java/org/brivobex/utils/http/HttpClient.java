/*
 * Sends single GET or POST requests over HttpURLConnection. A Config collects headers, timeouts,
 * keep-alive and charset; post() or get() wraps that same Config. Each getResponse call opens a
 * fresh connection in send, applies the settings, writes any body and reads the reply. A 2xx reply
 * becomes a Response holding the decoded text. Any other status becomes a TransferException
 * carrying the status and the error text.
 */
package org.brivobex.utils.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.brivobex.utils.exception.TransferException;

/**
 * 基于 JDK {@link HttpURLConnection} 的简单 Http 客户端。
 * <p>
 * {@code HttpClient.getConfig().setXxx(..).post().getResponse(url, body).getContent()}. A POST
 * carries {@code Content-Type: application/json;charset=<charset>}. A status other than 2xx throws
 * {@link TransferException} (status, response text); an IO failure throws
 * {@link UncheckedIOException}.
 */
public final class HttpClient {

    private static final String defaultCharset = "utf-8";
    private static final int defaultConnectTimeOut = 5000;
    private static final int defaultReadTimeOut = 25000;

    private HttpClient() {
    }

    /**
     * 获取一份新的请求配置（每次调用都是新实例）。
     *
     * @return 请求配置
     */
    public static Config getConfig() {
        return new Config();
    }

    /**
     * 请求配置。Unset values: keep-alive on, connect 5000 ms, read 25000 ms, utf-8.
     */
    public static final class Config {

        /**
         * Insertion-ordered, so headers are applied in the order they were set; setting a header
         * again replaces its value.
         */
        private final Map<String, String> properties = new LinkedHashMap<>();
        private boolean keepAlive = true;
        private int readTimeOut = defaultReadTimeOut;
        private int connectTimeOut = defaultConnectTimeOut;
        private String charset = defaultCharset;

        private Config() {
        }

        public Config setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }

        /**
         * @param readTimeOut 毫秒
         */
        public Config setReadTimeOut(int readTimeOut) {
            this.readTimeOut = readTimeOut;
            return this;
        }

        /**
         * @param connectTimeOut 毫秒
         */
        public Config setConnectTimeOut(int connectTimeOut) {
            this.connectTimeOut = connectTimeOut;
            return this;
        }

        /**
         * 请求体与应答内容的字符编码。
         */
        public Config setCharset(String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * 设置请求头。
         */
        public Config setProperty(String header, String value) {
            this.properties.put(header, value);
            return this;
        }

        public Post post() {
            // Post keeps a reference to this Config rather than a copy, so changes made after
            // post() still apply to later getResponse calls.
            return new Post(this);
        }

        public Get get() {
            return new Get(this);
        }
    }

    /**
     * POST 请求。
     */
    public static final class Post {

        private final Config config;

        private Post(Config config) {
            this.config = config;
        }

        public Response getResponse(String url, byte[] body) {
            return send(config, "POST", url, body);
        }
    }

    /**
     * GET 请求。
     */
    public static final class Get {

        private final Config config;

        private Get(Config config) {
            this.config = config;
        }

        public Response getResponse(String url) {
            return send(config, "GET", url, null);
        }
    }

    /**
     * 应答（状态为 2xx）。
     */
    public static final class Response {

        private final String content;

        private Response(String content) {
            this.content = content;
        }

        /**
         * @return 按配置编码解码的应答内容
         */
        public String getContent() {
            return content;
        }
    }

    private static Response send(Config config, String method, String url, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(config.connectTimeOut);
            conn.setReadTimeout(config.readTimeOut);
            conn.setUseCaches(false);
            // With keep-alive on, the connection is left open in finally, so the JDK may reuse it
            // for the next request to the same host.
            conn.setRequestProperty("Connection", config.keepAlive ? "keep-alive" : "close");
            if ("POST".equals(method)) {
                // This is set before the caller's headers, so a Content-Type given through
                // setProperty replaces it.
                conn.setRequestProperty("Content-Type", "application/json;charset=" + config.charset);
            }
            config.properties.forEach(conn::setRequestProperty);
            // GET passes a null body, so only POST opens an output stream; a POST with a null body
            // sends no body.
            if (Objects.nonNull(body)) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = conn.getResponseCode();
            // Integer division keeps the hundreds digit, so 204 gives 2 and passes, while 302 or
            // 404 do not.
            boolean ok = 2 == status / 100;
            String text = read(ok ? conn.getInputStream() : conn.getErrorStream(), config.charset);
            if (!ok) {
                // TransferException is not an IOException, so it passes the catch below and
                // reaches the caller unchanged.
                throw new TransferException(status, text);
            }
            return new Response(text);
        } catch (IOException cause) {
            // Covers connect, write and read failures, including timeouts, which are IOExceptions.
            throw new UncheckedIOException(cause);
        } finally {
            // Disconnects only when keep-alive is off; conn is still null if opening the URL
            // failed.
            if (Objects.nonNull(conn) && !config.keepAlive) {
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in, String charset) throws IOException {
        // A failed status may come without any error stream.
        if (Objects.isNull(in)) {
            return "";
        }
        try (InputStream stream = in) {
            // readAllBytes loads the whole reply into memory before decoding it with the
            // configured charset.
            return new String(stream.readAllBytes(), Charset.forName(charset));
        }
    }
}
