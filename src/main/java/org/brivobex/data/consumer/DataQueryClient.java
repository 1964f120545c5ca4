/*
 * Wires one consumer account into a query setup. newProtocol builds a client whose RequestToken
 * signs with the account's private key, creates the DataQueryProtocol that callers configure, and
 * registers the message uploader with the token. The protocol holds this client and calls doQuery
 * or doCreditQuery. Each of those builds a QueryContext from the protocol's current fields,
 * obtains a contract, resolves the querying type and delegates to the matching Querying.
 */
package org.brivobex.data.consumer;

import java.util.Objects;

import org.brivobex.core.contract.CreditDataContract;
import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.extra.DefaultDataContractExtResolving;
import org.brivobex.core.message.SimpleMessageUploader;
import org.brivobex.core.token.RequestToken;
import org.brivobex.data.consumer.domain.QueryContext;
import org.brivobex.data.consumer.domain.QueryContextBuilder;
import org.brivobex.data.consumer.domain.Querying;
import org.brivobex.data.consumer.domain.QueryingFactory;
import org.brivobex.data.consumer.domain.QueryingType;
import org.brivobex.data.consumer.exceptions.DataContractNotFoundException;
import org.brivobex.data.consumer.exceptions.QueryingException;
import org.brivobex.data.consumer.rpc.ConsumerRpcServiceFactory;
import org.brivobex.eos.utils.SignatureUtil;
import org.brivobex.utils.async.TaskDispatcherServer;

/**
 * 消费端统一数据查询
 */
public final class DataQueryClient {

    /**
     * Used by the two-argument newProtocol. The proxy host is also what
     * DataQueryProtocol.getRpcServiceUrl falls back to when no RPC URL is set.
     */
    private static final String defaultMessageServiceHost = "https://www.service.example/message";
    private static final String defaultTokenServiceHost = "https://www.service.example/wallet/wallet-proxy/wallet/v1";
    private static final String defaultProxyServiceHost = "http://message-proxy-server.test.example/api/rpc";
    private final DataQueryProtocol protocol;
    private final RequestToken token;
    /**
     * Reassigned on every doQuery and doCreditQuery, so getFactory returns null before the first
     * query.
     */
    private ConsumerRpcServiceFactory factory;

    public static void dispose() {
        TaskDispatcherServer.shutdown();
    }

    /**
     * The token must exist before initQueryProtocol, which passes it to SimpleMessageUploader.
     * Signing goes through sign, which reads protocol, and protocol is assigned only after
     * initQueryProtocol returns.
     */
    private DataQueryClient(String account, String privateKey, String tokenServiceDns, String messageServiceDns) {
        token = new RequestToken(account, this::sign, tokenServiceDns);
        protocol = initQueryProtocol(account, privateKey, tokenServiceDns, messageServiceDns);
    }

    public ConsumerRpcServiceFactory getFactory() {
        return this.factory;
    }

    String getDefaultProxyServiceHost() {
        return defaultProxyServiceHost;
    }

    RequestToken getRequestToken() {
        return this.token;
    }

    private DataQueryProtocol initQueryProtocol(String account, String privateKey, String tokenServiceDns, String messageServiceDns) {
        DataQueryProtocol queryProtocol = new DataQueryProtocol(account, privateKey, this);
        SimpleMessageUploader.initializeDefault(messageServiceDns, this.token, queryProtocol.getLogger());
        return queryProtocol;
    }

    /**
     * Signs with the private key held by the protocol and wraps any failure in QueryingException.
     * RequestToken.newToken then catches it and rethrows it as a RequestTokenException.
     */
    private String sign(String plaintext) {
        try {
            return SignatureUtil.sign(protocol.getAccountPrivateKey(), plaintext);
        } catch (Exception cause) {
            throw new QueryingException(cause);
        }
    }

    /**
     * 初始化数据查询
     *
     * @param account           账户号
     * @param privateKey        账户私钥
     * @param tokenServiceDns   Token申请端点地址
     * @param messageServiceDns 链上信息上传端点地址
     * @return 数据查询协议
     */
    public static DataQueryProtocol newProtocol(String account, String privateKey, String tokenServiceDns, String messageServiceDns) {
        // Each call creates a new client, token cache and protocol. Only the protocol is returned;
        // the client is reached through its getClient.
        DataQueryClient client = new DataQueryClient(account, privateKey, tokenServiceDns, messageServiceDns);
        return client.protocol;
    }

    /**
     * 初始化数据查询
     *
     * @param account    账户号
     * @param privateKey 账户私钥
     * @return 数据查询协议
     */
    public static DataQueryProtocol newProtocol(String account, String privateKey) {
        return newProtocol(account, privateKey, defaultTokenServiceHost, defaultMessageServiceHost);
    }

    /**
     * Builds a fresh context from the protocol's current contractId. DataQueryProtocol.getContract
     * sets that id just before calling here.
     */
    DataContract getContract() {
        return getContract(null);
    }

    /**
     * Throws DataContractNotFoundException naming the protocol's contract id when the context
     * yields no contract.
     */
    private DataContract getContract(QueryContext context) {
        if (Objects.isNull(context)) {
            context = QueryContextBuilder.defaultBuilder().build(this.protocol);
        }
        DataContract contract = context.getContract();
        if (Objects.isNull(contract)) {
            throw new DataContractNotFoundException(this.protocol.getContractId());
        }
        return contract;
    }

    /**
     * The contract is resolved first because its own type decides the querying type whenever the
     * protocol's type is 0.
     */
    Object doQuery() {
        QueryContext ctx = QueryContextBuilder.defaultBuilder().build(this.protocol);
        DataContract contract = getContract(ctx);
        short type = ensureQueryType(contract);
        Querying querying = QueryingFactory.getQuerying(type);
        this.factory = ConsumerRpcServiceFactory.defaultFactory(this.protocol);
        return querying.query(contract, ctx);
    }

    /**
     * Unlike getContract, this does not take the contract from the context. It builds a
     * CreditDataContract from the protocol's contract id and URI.
     */
    private DataContract getCreditContract(QueryContext context) {
        if (Objects.isNull(context)) {
            context = QueryContextBuilder.defaultBuilder().build(this.protocol);
        }

        DataContract contract = new CreditDataContract(context.getProtocol().getContractId(), context.getProtocol().getContractUri());
        if (Objects.isNull(contract)) {
            throw new DataContractNotFoundException(this.protocol.getContractId());
        }
        return contract;
    }

    /**
     * The protocol's type wins unless it is typeNone. After query() it is typeNone, so a
     * contract's own type is used; after creditQuery it is typeCredit whatever the contract says.
     */
    private short ensureQueryType(DataContract contract) {
        // 0 表示未指定查询类型，使用合约自身类型
        if (QueryingType.typeNone == protocol.getQueryType()) {
            return contract.getType();
        } else {
            return protocol.getQueryType();
        }
    }

    /**
     * Follows the same path as doQuery, but uses the contract built by getCreditContract and the
     * type that creditQuery set.
     */
    public Object doCreditQuery() {
        QueryContext ctx = QueryContextBuilder.defaultBuilder().build(this.protocol);
        //处理合约需要的扩展数据
        new DefaultDataContractExtResolving(getRequestToken(), protocol.getContractUri());
        DataContract contract = getCreditContract(ctx);
        short type = ensureQueryType(contract);
        Querying querying = QueryingFactory.getQuerying(type);
        this.factory = ConsumerRpcServiceFactory.defaultFactory(this.protocol);
        return querying.query(contract, ctx);
    }
}
