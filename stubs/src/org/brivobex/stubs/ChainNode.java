// Stands in for an EOS chain node's HTTP API (/v1/chain/...), its chain data kept in memory.
package org.brivobex.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.brivobex.utils.JsonUtils;

/**
 * EOS链节点替身。
 * Mounted at the context path "/chain", it serves "/chain/v1/chain/&lt;api&gt;": get_info,
 * get_account, get_table_rows, abi_json_to_bin and push_transaction, from the seed object
 * {"chain_id": "&lt;64 hex&gt;", "tables": [{"code", "scope", "table", "rows": [{...}]}]} and the
 * accounts' public keys. Rows stay in the order they were seeded or added. push_transaction does
 * not check signatures; it applies ud.contract::publishorder and ud.contract::commitorder to the
 * orders tables and accepts any other action without effect. Errors are answered as a node does:
 * {code, message, error: {code, name, what, details: [{message}]}}.
 */
public class ChainNode implements HttpHandler {

    private static final String chainApi = "/v1/chain/";

    private static final String orderContract = "ud.contract";

    private static final String ordersTable = "orders";

    private static final String nameSymbols = ".12345abcdefghijklmnopqrstuvwxyz";

    private static final int defaultLimit = 10;

    private static final DateTimeFormatter blockTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * A node's error reply.
     */
    private static final class NodeError extends RuntimeException {

        private final int status;

        private final int code;

        private final String name;

        private final String what;

        NodeError(int status, int code, String name, String what, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
            this.name = name;
            this.what = what;
        }

        Map<String, Object> toBody() {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", code);
            error.put("name", name);
            error.put("what", what);
            error.put("details", List.of(Map.of("message", String.valueOf(getMessage()))));

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("code", status);
            body.put("message", 404 == status ? "Not Found" : "Internal Service Error");
            body.put("error", error);
            return body;
        }
    }

    /**
     * One action of a packed transaction: what push_transaction needs of it.
     */
    private static final class PackedAction {

        private final String account;

        private final String name;

        private final byte[] data;

        PackedAction(String account, String name, byte[] data) {
            this.account = account;
            this.name = name;
            this.data = data;
        }
    }

    /**
     * Little-endian reader over packed transaction bytes.
     */
    private static final class PackedReader {

        private final byte[] bytes;

        private int position;

        PackedReader(byte[] bytes) {
            this.bytes = bytes;
        }

        long uint(int size) {
            long value = 0;
            for (int i = 0; i < size; i++) {
                value |= (bytes[position++] & 0xFFL) << (8 * i);
            }
            return value;
        }

        long varUint32() {
            long value = 0;
            int shift = 0;
            int b;
            do {
                b = bytes[position++] & 0xFF;
                value |= (long) (b & 0x7f) << shift;
                shift += 7;
            } while (0 != (b & 0x80));
            return value;
        }

        byte[] take(int size) {
            byte[] taken = new byte[size];
            System.arraycopy(bytes, position, taken, 0, size);
            position += size;
            return taken;
        }
    }

    private final String chainId;

    private final Map<String, String> publicKeys;

    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();

    private long headBlockNum = 1;

    @SuppressWarnings("unchecked")
    public ChainNode(Map<String, Object> chain, Map<String, String> publicKeys) {
        this.chainId = (String) chain.get("chain_id");
        this.publicKeys = new HashMap<>(publicKeys);
        List<Map<String, Object>> seed = (List<Map<String, Object>>) chain.getOrDefault("tables", List.of());
        for (Map<String, Object> t : seed) {
            List<Map<String, Object>> rows = table(text(t.get("code")), text(t.get("scope")), text(t.get("table")));
            List<Map<String, Object>> seeded = (List<Map<String, Object>>) t.getOrDefault("rows", List.of());
            seeded.forEach(r -> rows.add(new LinkedHashMap<>(r)));
        }
    }

    /**
     * A copy of the rows of one table, in table order; empty for a table without rows.
     */
    public synchronized List<Map<String, Object>> rows(String code, String scope, String table) {
        return copy(tables.getOrDefault(key(code, scope, table), List.of()));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath();
            int at = path.indexOf(chainApi);
            if (0 > at) {
                throw notFound(path);
            }
            Map<String, Object> body = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(path.substring(at + chainApi.length()), body);
        } catch (NodeError cause) {
            status = cause.status;
            answer = cause.toBody();
        } catch (Exception cause) {
            NodeError error = new NodeError(500, 0, "exception", "unspecified", String.valueOf(cause.getMessage()));
            status = error.status;
            answer = error.toBody();
        }

        byte[] bytes = JsonUtils.toString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String api, Map<String, Object> body) throws IOException {
        switch (api) {
            case "get_info":
                return getInfo();
            case "get_account":
                return getAccount(text(body.get("account_name")));
            case "get_table_rows":
                return getTableRows(body);
            case "abi_json_to_bin":
                return abiJsonToBin(body);
            case "push_transaction":
                return pushTransaction(body);
            default:
                throw notFound(api);
        }
    }

    private synchronized Map<String, Object> getInfo() {
        String blockId = blockId(headBlockNum);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("chain_id", chainId);
        info.put("head_block_num", headBlockNum);
        info.put("last_irreversible_block_num", headBlockNum);
        info.put("last_irreversible_block_id", blockId);
        info.put("head_block_id", blockId);
        info.put("head_block_time", blockTime());
        return info;
    }

    /**
     * One active and one owner permission, both carrying the account's key.
     */
    private Map<String, Object> getAccount(String account) {
        // A node's get_account reply also carries resource fields such as RAM, CPU and NET quotas
        // and usage; this stub answers only the name and the two permissions.
        String key = publicKeys.get(account);
        if (Objects.isNull(key)) {
            throw new NodeError(500, 0, "exception", "unspecified", "unknown key (eosio::chain::name): " + account);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("account_name", account);
        answer.put("permissions", List.of(permission("active", "owner", key), permission("owner", "", key)));
        return answer;
    }

    private Map<String, Object> permission(String name, String parent, String key) {
        Map<String, Object> auth = new LinkedHashMap<>();
        auth.put("threshold", 1);
        auth.put("keys", List.of(Map.of("key", key, "weight", 1)));
        auth.put("accounts", List.of());
        auth.put("waits", List.of());

        Map<String, Object> permission = new LinkedHashMap<>();
        permission.put("perm_name", name);
        permission.put("parent", parent);
        permission.put("required_auth", auth);
        return permission;
    }

    /**
     * lower_bound is inclusive, upper_bound exclusive, both on the primary key; an empty or missing
     * bound does not limit. limit defaults to 10, and more tells whether matching rows were left out,
     * next_key the primary key of the first of them.
     */
    private synchronized Map<String, Object> getTableRows(Map<String, Object> body) {
        String lower = bound(body.get("lower_bound"));
        String upper = bound(body.get("upper_bound"));
        int limit = Objects.isNull(body.get("limit")) ? defaultLimit : Integer.parseInt(text(body.get("limit")));

        // A node also takes index_position, key_type and reverse, and bounds rows by the table's
        // primary index from the contract ABI. This stub ignores those fields and bounds on the
        // id, pkey or name field found in the row.
        List<Map<String, Object>> matched = tables
                .getOrDefault(key(text(body.get("code")), text(body.get("scope")), text(body.get("table"))), List.of())
                .stream()
                .filter(r -> Objects.isNull(lower) || (Objects.nonNull(primaryKey(r)) && 0 <= compare(primaryKey(r), lower)))
                .filter(r -> Objects.isNull(upper) || (Objects.nonNull(primaryKey(r)) && 0 > compare(primaryKey(r), upper)))
                .collect(Collectors.toList());

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("rows", copy(matched.subList(0, Math.min(limit, matched.size()))));
        answer.put("more", matched.size() > limit);
        if (matched.size() > limit) {
            answer.put("next_key", String.valueOf(primaryKey(matched.get(limit))));
        }
        return answer;
    }

    /**
     * The packing is the JSON text of the arguments, as hex.
     */
    private Map<String, Object> abiJsonToBin(Map<String, Object> body) throws IOException {
        byte[] json = JsonUtils.toString(body.get("args")).getBytes(StandardCharsets.UTF_8);
        return Map.of("binargs", HexFormat.of().formatHex(json));
    }

    /**
     * Every action is checked before any is applied, so a failing transaction changes nothing.
     */
    private synchronized Map<String, Object> pushTransaction(Map<String, Object> body) throws IOException {
        // The compression field a node accepts is ignored, so packed_trx is always read as
        // uncompressed bytes; a zlib-compressed transaction would be misread here.
        byte[] packed = HexFormat.of().parseHex(text(body.get("packed_trx")));

        List<Runnable> changes = new ArrayList<>();
        for (PackedAction action : unpackActions(packed)) {
            if (!orderContract.equals(action.account)) {
                continue;
            }
            if ("publishorder".equals(action.name)) {
                changes.add(publishOrder(parse(new String(action.data, StandardCharsets.UTF_8))));
            } else if ("commitorder".equals(action.name)) {
                changes.add(commitOrder(parse(new String(action.data, StandardCharsets.UTF_8))));
            }
        }
        changes.forEach(Runnable::run);
        // The head block moves only when a transaction is pushed, one block per transaction,
        // whereas a node produces blocks on its own schedule whether or not transactions arrive.
        headBlockNum++;

        String id = HexFormat.of().formatHex(sha256(packed));
        Map<String, Object> processed = new LinkedHashMap<>();
        processed.put("id", id);
        processed.put("block_num", headBlockNum);
        processed.put("block_time", blockTime());
        processed.put("receipt", Map.of("status", "executed"));
        processed.put("except", null);

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("transaction_id", id);
        answer.put("processed", processed);
        return answer;
    }

    /**
     * Adds the order to the orders table of its scope, status 0.
     */
    private Runnable publishOrder(Map<String, Object> data) {
        List<Map<String, Object>> orders = table(orderContract, text(data.get("scope")), ordersTable);
        if (Objects.nonNull(findOrder(orders, data.get("order_id")))) {
            throw assertion("order already exists");
        }

        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", data.get("order_id"));
        row.put("creator", data.get("creator"));
        row.put("type", data.get("type"));
        row.put("trade_type", data.get("trade_type"));
        row.put("quantity", data.get("quantity"));
        row.put("producers", data.get("producers"));
        row.put("publish_time", data.get("publish_time"));
        row.put("status", 0);
        return () -> orders.add(row);
    }

    /**
     * Sets the order to status 1 and keeps the committed data with it.
     */
    private Runnable commitOrder(Map<String, Object> data) {
        Map<String, Object> row = findOrder(table(orderContract, text(data.get("scope")), ordersTable), data.get("order_id"));
        if (Objects.isNull(row)) {
            throw assertion("order not found");
        }
        return () -> {
            row.put("status", 1);
            row.put("data", data.get("data"));
        };
    }

    private Map<String, Object> findOrder(List<Map<String, Object>> orders, Object orderId) {
        return orders.stream()
                .filter(r -> String.valueOf(r.get("id")).equals(String.valueOf(orderId)))
                .findFirst()
                .orElse(null);
    }

    /**
     * Reads the actions of a packed transaction: header fields and context-free actions are skipped.
     */
    private List<PackedAction> unpackActions(byte[] packed) {
        PackedReader reader = new PackedReader(packed);
        // expiration, ref_block_num, ref_block_prefix, max_net_usage_words, max_cpu_usage_ms, delay_sec
        reader.uint(4);
        reader.uint(2);
        reader.uint(4);
        reader.varUint32();
        reader.uint(1);
        reader.varUint32();

        long contextFree = reader.varUint32();
        for (long i = 0; i < contextFree; i++) {
            unpackAction(reader);
        }

        List<PackedAction> actions = new ArrayList<>();
        long count = reader.varUint32();
        for (long i = 0; i < count; i++) {
            actions.add(unpackAction(reader));
        }
        return actions;
    }

    private PackedAction unpackAction(PackedReader reader) {
        String account = decodeName(reader.uint(8));
        String name = decodeName(reader.uint(8));
        long authorizers = reader.varUint32();
        // Each authorizer is an actor and a permission name.
        reader.take((int) (16 * authorizers));
        byte[] data = reader.take((int) reader.varUint32());
        return new PackedAction(account, name, data);
    }

    /**
     * The EOS name encoding read back: 4 low bits for a 13th character, then 5 bits per character.
     */
    private static String decodeName(long value) {
        char[] chars = new char[13];
        long rest = value;
        for (int i = 0; i <= 12; i++) {
            int c = (int) (rest & (0 == i ? 0x0f : 0x1f));
            chars[12 - i] = nameSymbols.charAt(c);
            rest >>>= (0 == i ? 4 : 5);
        }
        int end = chars.length;
        while (0 < end && '.' == chars[end - 1]) {
            end--;
        }
        return new String(chars, 0, end);
    }

    /**
     * The primary key: id if the row has one, else pkey, else name.
     */
    private static Object primaryKey(Map<String, Object> row) {
        if (row.containsKey("id")) {
            return row.get("id");
        }
        if (row.containsKey("pkey")) {
            return row.get("pkey");
        }
        return row.get("name");
    }

    /**
     * Numeric when the key is a number and the bound numeric, else as text.
     */
    private static int compare(Object key, String bound) {
        if (key instanceof Number) {
            try {
                return new BigDecimal(key.toString()).compareTo(new BigDecimal(bound));
            } catch (NumberFormatException cause) {
                return key.toString().compareTo(bound);
            }
        }
        return key.toString().compareTo(bound);
    }

    private static String bound(Object value) {
        if (Objects.isNull(value) || value.toString().isEmpty()) {
            return null;
        }
        return value.toString();
    }

    private List<Map<String, Object>> table(String code, String scope, String table) {
        return tables.computeIfAbsent(key(code, scope, table), k -> new ArrayList<>());
    }

    private static String key(String code, String scope, String table) {
        return code + "/" + scope + "/" + table;
    }

    private static List<Map<String, Object>> copy(List<Map<String, Object>> rows) {
        return rows.stream().map(LinkedHashMap::new).collect(Collectors.toList());
    }

    /**
     * Block ids start with the block number (big-endian), as a node's do.
     */
    private String blockId(long num) {
        byte[] id = sha256((chainId + ":" + num).getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 4; i++) {
            id[i] = (byte) (num >>> (8 * (3 - i)));
        }
        return HexFormat.of().formatHex(id);
    }

    private static String blockTime() {
        return LocalDateTime.now(ZoneOffset.UTC).format(blockTimeFormat);
    }

    private static NodeError assertion(String message) {
        return new NodeError(500, 3050003, "eosio_assert_message_exception",
                "eosio_assert_message assertion failure", "assertion failure with message: " + message);
    }

    private static NodeError notFound(String path) {
        return new NodeError(404, 0, "exception", "unspecified", "Unknown Endpoint: " + path);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String json) throws IOException {
        if (json.isBlank()) {
            return new HashMap<>();
        }
        Map<String, Object> map = JsonUtils.toObject(json, Map.class);
        return Objects.isNull(map) ? new HashMap<>() : map;
    }

    private static String text(Object value) {
        return Objects.isNull(value) ? null : value.toString();
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException cause) {
            throw new IllegalStateException(cause);
        }
    }
}
