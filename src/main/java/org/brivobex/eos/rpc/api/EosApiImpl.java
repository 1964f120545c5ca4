package org.brivobex.eos.rpc.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.brivobex.eos.domain.account.Account;
import org.brivobex.eos.domain.chain.ChainInfo;
import org.brivobex.eos.domain.table.TableRow;
import org.brivobex.eos.domain.table.TableRowResult;
import org.brivobex.eos.domain.transaction.SignedTransaction;
import org.brivobex.eos.exception.EosException;
import org.brivobex.utils.JsonUtils;
import org.brivobex.utils.UrlUtils;
import org.brivobex.utils.exception.TransferException;
import org.brivobex.utils.http.HttpClient;

/**
 * EOS节点 HTTP 接口实现：每次调用 POST 一个 JSON 到 host + "/v1/chain/" + 接口名。
 * A reply other than 2xx is the node's error {code, message, error: {code, name, what, details}}
 * and becomes an EosException. IO failures and unreadable replies are UncheckedIOException.
 */
public class EosApiImpl implements EosApi {

    private static final String charset = "utf-8";

    private static final String chainApi = "/v1/chain/";

    private static final String apiGetInfo = "get_info";

    private static final String apiGetAccount = "get_account";

    private static final String apiGetTableRows = "get_table_rows";

    private static final String apiAbiJsonToBin = "abi_json_to_bin";

    private static final String apiPushTransaction = "push_transaction";

    /**
     * The node's error reply. Public fields are filled by JSON binding.
     */
    private static final class NodeErrorResult {

        public int code;

        public String message;

        public NodeError error;
    }

    private static final class NodeError {

        public int code;

        public String name;

        public String what;

        public List<NodeErrorDetail> details;
    }

    private static final class NodeErrorDetail {

        public String message;
    }

    private static final class BinResult {

        public String binargs;
    }

    private static final class PushResult {

        @JsonProperty("transaction_id")
        public String transactionId;
    }

    private final String host;

    /**
     * A trailing "/" of the host is dropped, e.g. "http://127.0.0.1:8888/" and
     * "http://127.0.0.1:8888" are the same node.
     */
    public EosApiImpl(String host) {
        this.host = UrlUtils.removeLastPathSymbol(host);
    }

    @Override
    public ChainInfo getChainInfo() {
        return call(apiGetInfo, new HashMap<>(), ChainInfo.class);
    }

    @Override
    public Account getAccount(String accountName) {
        Map<String, Object> body = new HashMap<>();
        body.put("account_name", accountName);
        return call(apiGetAccount, body, Account.class);
    }

    @Override
    public TableRowResult getTableRows(TableRow tableRow) {
        return call(apiGetTableRows, tableRow, TableRowResult.class);
    }

    @Override
    public String abiJsonToBin(String code, String action, Map<String, Object> args) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("action", action);
        body.put("args", args);
        return call(apiAbiJsonToBin, body, BinResult.class).binargs;
    }

    @Override
    public String pushTransaction(SignedTransaction transaction) {
        return call(apiPushTransaction, transaction, PushResult.class).transactionId;
    }

    private <T> T call(String api, Object body, Class<T> resultType) {
        String content = post(api, body);
        try {
            return JsonUtils.toObject(content, resultType);
        } catch (IOException cause) {
            throw new UncheckedIOException(cause);
        }
    }

    private String post(String api, Object body) {
        byte[] bytes;
        try {
            bytes = JsonUtils.toString(body).getBytes(StandardCharsets.UTF_8);
        } catch (IOException cause) {
            throw new UncheckedIOException(cause);
        }

        try {
            return HttpClient.getConfig()
                    .setCharset(charset)
                    .post()
                    .getResponse(host + chainApi + api, bytes)
                    .getContent();
        } catch (TransferException cause) {
            throw newEosException(cause);
        }
    }

    /**
     * The code is error.code when the reply has an error object, else the reply's code, else the
     * HTTP status. A body that is not the node's JSON is kept as the message.
     */
    private EosException newEosException(TransferException cause) {
        int status = toStatus(cause.getCode());
        NodeErrorResult result = parseError(cause.getMessage());

        if (Objects.isNull(result)) {
            return new EosException(status, cause.getMessage());
        }

        if (Objects.isNull(result.error)) {
            return new EosException(0 == result.code ? status : result.code, result.message);
        }

        return new EosException(result.error.code, describe(result.error));
    }

    /**
     * what, followed by the detail messages when the node gives any, e.g.
     * "eosio_assert_message assertion failure: assertion failure with message: order exists".
     */
    private String describe(NodeError error) {
        if (Objects.isNull(error.details) || error.details.isEmpty()) {
            return error.what;
        }

        String details = error.details.stream()
                .filter(Objects::nonNull)
                .map(d -> d.message)
                .filter(Objects::nonNull)
                .collect(Collectors.joining("; "));

        return details.isEmpty() ? error.what : error.what + ": " + details;
    }

    private NodeErrorResult parseError(String body) {
        if (Objects.isNull(body)) {
            return null;
        }
        try {
            return JsonUtils.toObject(body, NodeErrorResult.class);
        } catch (IOException cause) {
            return null;
        }
    }

    private int toStatus(String code) {
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException cause) {
            return 0;
        }
    }
}
