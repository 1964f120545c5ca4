// Stand-in for the hosts of the data consumer's client: the main program, the token service, the message service, the RPC proxy and the contract extension service.
package org.brivobex.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.brivobex.core.credit.BlockChainCreditProofObject;
import org.brivobex.eos.utils.SignatureUtil;
import org.brivobex.utils.JsonUtils;

/**
 * 数据消费端所访问主机的替身：127.0.0.1 上的一个端口，每个角色一个路径，全部应答由种子数据与请求算出。
 * /chain (ChainNode), /wallet (token service), /message (message service), /rpc (RPC proxy),
 * /ext (contract extension service), /producer/&lt;account&gt; (data producers, see {@link Producers}).
 */
public final class StandIns {

    static final int codeOk = 0;
    static final int codeUnauthorized = 401;
    static final int codeNotFound = 404;

    private static final int defaultPort = 18080;
    private static final String headerToken = "user-token";
    private static final String headerSignature = "signature";
    private static final String roleMessage = "message";
    private static final String serviceGetProof = "CreditProofService/getProof";
    private static final Set<String> uploadServices = Set.of("TransactionService/upload",
            "CreditProofAnonymousVerifyService/upload", "CreditProofSimpleVerifyService/upload");

    /**
     * 一个角色：route 是该角色路径之后的部分。
     */
    @FunctionalInterface
    interface Role {
        Object answer(String route, HttpExchange exchange, String body) throws Exception;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final Map<String, String> publicKeys;
    private final Map<String, Object> extensions;
    private final Producers producers;
    /**
     * token -> account (allows a null key: a request without token finds nothing).
     */
    private final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<>());
    /**
     * role -> the bodies it kept.
     */
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    private StandIns(HttpServer server, String base, Map<String, Object> seed) throws Exception {
        this.server = server;
        this.base = base;
        this.executor = Executors.newCachedThreadPool();
        Map<String, String> privateKeys = (Map<String, String>) seed.get("keys");
        this.publicKeys = new HashMap<>();
        for (Map.Entry<String, String> e : privateKeys.entrySet()) {
            publicKeys.put(e.getKey(), SignatureUtil.publicKey(e.getValue()));
        }
        this.extensions = (Map<String, Object>) seed.get("extensions");
        ChainNode chain = new ChainNode((Map<String, Object>) seed.get("chain"), publicKeys);
        this.producers = new Producers((Map<String, Object>) seed.get("producers"), privateKeys, publicKeys, chain);

        server.setExecutor(executor);
        server.createContext("/chain", chain);
        mount("/wallet", this::login);
        mount("/message", this::message);
        mount("/rpc", this::rpc);
        mount("/ext", this::extension);
        mount("/producer", producers::answer);
    }

    /**
     * 在 127.0.0.1 的 port 端口启动 (0 = 任一空闲端口)。种子文件为 stubs/seed.json (系统属性 standins.seed 可替换)。
     */
    @SuppressWarnings("unchecked")
    public static StandIns start(int port) throws Exception {
        // Answers go out at once instead of waiting for the client's delayed ACK (about 40 ms a request).
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String seed = Files.readString(Path.of(System.getProperty("standins.seed", "stubs/seed.json")), UTF_8)
                .replace("${base}", base);
        StandIns standIns = new StandIns(server, base, JsonUtils.toObject(seed, Map.class));
        server.start();
        return standIns;
    }

    public static void main(String[] args) throws Exception {
        StandIns standIns = start(Integer.getInteger("standins.port", defaultPort));
        System.out.println(standIns.base());
    }

    public String base() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * 消息服务 ("message") 与 RPC 代理 (如 "TransactionService/upload") 收下的报文。
     */
    public List<String> received(String role) {
        return new ArrayList<>(received.getOrDefault(role, Collections.emptyList()));
    }

    /**
     * Token 服务：GET /wallet/account/login_signature?account=..&random_msg=..&signed_msg=..
     */
    private Object login(String route, HttpExchange exchange, String body) {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String account = query.get("account");
        if (!"/account/login_signature".equals(route)
                || !verify(publicKeys.get(account), query.get("random_msg"), query.get("signed_msg"))) {
            return map("code", codeUnauthorized, "data", null, "summary", "signature not verified");
        }
        String token = newToken();
        tokens.put(token, account);
        return map("code", 200, "data", token, "summary", "ok");
    }

    /**
     * 消息服务：收下带有效 token 的消息。
     */
    private Object message(String route, HttpExchange exchange, String body) {
        if (Objects.isNull(account(exchange))) {
            return reply(codeUnauthorized, "unknown token", null);
        }
        keep(roleMessage, body);
        return reply(codeOk, "ok", null);
    }

    /**
     * RPC 代理：POST /rpc/&lt;Service&gt;/&lt;method&gt;，校验 token 与报文签名。
     */
    private Object rpc(String route, HttpExchange exchange, String body) throws Exception {
        String account = account(exchange);
        if (Objects.isNull(account)
                || !verify(publicKeys.get(account), body, exchange.getRequestHeaders().getFirst(headerSignature))) {
            return reply(codeUnauthorized, "token or signature not verified", null);
        }
        String service = route.substring(1);
        if (serviceGetProof.equals(service)) {
            BlockChainCreditProofObject proof = producers.proof(JsonUtils.toObject(body, String.class));
            return Objects.isNull(proof) ? reply(codeNotFound, "unknown proof", null) : reply(codeOk, "ok", proof);
        }
        if (uploadServices.contains(service)) {
            keep(service, body);
            return reply(codeOk, "ok", null);
        }
        return reply(codeNotFound, "unknown service " + service, null);
    }

    /**
     * 合约扩展服务：POST /ext/external/smartcontract {"account": 合约}。
     */
    private Object extension(String route, HttpExchange exchange, String body) throws Exception {
        Object ext = extensions.get(String.valueOf(JsonUtils.toObject(body, Map.class).get("account")));
        if (!"/external/smartcontract".equals(route) || Objects.isNull(account(exchange))) {
            return map("code", String.valueOf(codeUnauthorized), "message", "unknown token");
        }
        if (Objects.isNull(ext)) {
            return map("code", String.valueOf(codeNotFound), "message", "unknown contract");
        }
        return map("code", "0000", "message", "ok", "data", ext);
    }

    private void mount(String path, Role role) {
        server.createContext(path, exchange -> {
            int status = 200;
            byte[] out;
            try {
                String route = exchange.getRequestURI().getPath().substring(path.length());
                String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
                out = JsonUtils.toString(role.answer(route, exchange, body)).getBytes(UTF_8);
            } catch (Exception cause) {
                status = 500;
                out = JsonUtils.toString(reply(status, String.valueOf(cause), null)).getBytes(UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
    }

    private String account(HttpExchange exchange) {
        return tokens.get(exchange.getRequestHeaders().getFirst(headerToken));
    }

    private void keep(String role, String body) {
        received.computeIfAbsent(role, r -> new CopyOnWriteArrayList<>()).add(body);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (Objects.isNull(rawQuery)) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int i = pair.indexOf('=');
            if (0 < i) {
                map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return map;
    }

    /**
     * false also when the key, the text or the signature is missing or malformed.
     */
    static boolean verify(String publicKey, String plaintext, String signature) {
        try {
            return SignatureUtil.verify(publicKey, plaintext, signature, UTF_8.name());
        } catch (Exception cause) {
            return false;
        }
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static Map<String, Object> reply(int code, String message, Object data) {
        return map("code", code, "message", message, "data", data);
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return map;
    }
}
