/*
 * Holds the settings and the per-call inputs for one account's data queries, and hands execution
 * to its DataQueryClient. Callers chain the public setters, each returning this instance, then
 * call query, creditQuery or getContract. Those methods store ids and other inputs in fields, and
 * the client reads them back through the getters while building the query context. Because inputs
 * live in fields, one call's values carry over to the next on the same instance, and concurrent
 * calls share them. Many setters ignore null, blank or non-positive values and keep the previous
 * setting.
 */
package org.brivobex.data.consumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.brivobex.core.BizConstant;
import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.contract.extra.DataContractExtResolving;
import org.brivobex.core.obfuscator.DataObfuscator;
import org.brivobex.core.obfuscator.SimpleDataObfuscator;
import org.brivobex.core.token.RequestToken;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.core.transaction.TransactionIdentityBuilder;
import org.brivobex.data.consumer.domain.QueryingType;
import org.brivobex.data.consumer.rpc.ConsumerRpcServiceFactory;
import org.brivobex.utils.StringUtils;
import org.brivobex.utils.log.Logger;

/**
 * 统一数据查询协议
 */
public final class DataQueryProtocol {

	/**
	 * 禁用数据给予参数（脱敏位数）
	 */
	public static final int unspecifiedObfuscateSize = -1;

	/**
	 * 未指定参数
	 */
	private static final Map<String, Object> emptyQueryParameter = new HashMap<>(0);

	/**
	 * 查询客户端
	 */
	private final DataQueryClient client;

	/**
	 * 用户身份（账号）
	 */
	private final String accountName;

	/**
	 * 账号私钥
	 */
	private final String privateKey;

	/**
	 * 合约id
	 */
	private String contractId = null;

	/**
	 * 交易订单id
	 */
	private String transactionId = null;

	/**
	 * 合约网址
	 */
	private String contractUri = null;

	/**
	 * 交易标识生成器
	 */
	private TransactionIdentityBuilder transactionIdentityBuilder = TransactionIdentityBuilder.defaultBuilder();

	/**
	 * 数据生产者过滤谓词
	 */
	private Predicate<DataProducer> dataProducerPredicate = null;

	/**
	 * Http 连接请求超时
	 */
	private int timeoutHttpConnect = 5000;

	/**
	 * Http 数据读取超时
	 */
	private int timeoutHttpRead = 25000;

	/**
	 * Http 消息编码
	 */
	private String httpEncoding = "utf-8";

	/**
	 * 日志提供者
	 */
	private Logger logger = Logger.defaultLogger();

	/**
	 * 禁止数据给予参数默认值
	 */
	private int obfuscateSize = 2;

	private String obfuscateField = null;

	/**
	 * 默认的数据脱敏事物处理器
	 */
	private DataObfuscator dataObfuscator = SimpleDataObfuscator.defaultObfuscator;

	/**
	 * 期望的交易数量
	 */
	private int transactionQuantity = 1;

	/**
	 * 期望的交易类型
	 */
	private byte tradeType = 1;

	/**
	 * Replaced by whatever map query() receives, null included.
	 */
	private Map<String, Object> queryParameters = emptyQueryParameter;

	/**
	 * These credit inputs are set together by creditQuery and left untouched by query(), so they
	 * keep the last credit call's values.
	 */
	private String creditQueryName;

	private String creditQueryIdNumber;

	private String creditQueryTelephone;

	/**
	 * Boxed, so it reads null until the first creditQuery.
	 */
	private Boolean creditQueryContinuePreciseQuery;

	/**
	 * Stored exactly as the caller passes it to creditQuery; 0 until then.
	 */
	private long creditRequestedRandom;

	//请求携带的交易
	private Transaction creditTransaction;

	/**
	 * 最低前置交易数量
	 */
	private int minPreviousTransactionQuantity = 2;

	/**
	 * 有清晰返回字段要求
	 */
	private boolean requiredAnonymous = false;

	/**
	 * 清晰返回字段
	 */
	private String[] anonymousKeys = BizConstant.emptyStringArray;

	/**
	 * Api 路由器参数
	 */
	private String apiRouter;

	/**
	 * 合约扩展查询解析器
	 */
	private DataContractExtResolving contractExtResolving;

	/**
	 * Rpc Service Url
	 */
	private String rpcServiceUrl;

	// 0 表示未指定查询类型
	private short queryType = QueryingType.typeNone;

	/**
	 * Package-private. Instances come from DataQueryClient.newProtocol, which passes the client
	 * that query, creditQuery and getContract delegate to.
	 */
	DataQueryProtocol(final String account, final String privateKey, final DataQueryClient client) {
		this.client = client;
		this.accountName = account;
		this.privateKey = privateKey;
	}

	// ======================================== 初始化器 =======================================>

	public DataQueryProtocol setContractUri(String contractUri) {
		// Accepts only a non-empty, non-whitespace URI; anything else leaves the current value. A
		// URI once set cannot be cleared back to null.
		if (StringUtils.isNotNullOrEmpty(contractUri) && StringUtils.isNotNullOrWhitespace(contractUri)) {
			this.contractUri = contractUri;
		}
		return this;
	}

	private DataQueryProtocol setTransactionIdentityBuilder(final TransactionIdentityBuilder transactionIdentityBuilder) {
		if (Objects.nonNull(transactionIdentityBuilder)) {
			this.transactionIdentityBuilder = transactionIdentityBuilder;
		}
		return this;
	}

	/**
	 * 设置 Http 连接超时时间
	 *
	 * @param timeoutHttpConnect 毫秒
	 * @return 返回当前实例
	 */
	public DataQueryProtocol setTimeoutHttpConnect(final int timeoutHttpConnect) {
		// Zero or negative values are ignored. For example, setTimeoutHttpConnect(0) keeps 5000
		// ms.
		if (0 < timeoutHttpConnect) {
			this.timeoutHttpConnect = timeoutHttpConnect;
		}
		return this;
	}

	/**
	 * 设置 Http 读取超时时间
	 *
	 * @param timeoutHttpRead 毫秒
	 * @return 返回当前实例
	 */
	public DataQueryProtocol setTimeoutHttpRead(final int timeoutHttpRead) {
		// Same rule as the connect timeout: only a positive value replaces the 25000 ms default.
		if (0 < timeoutHttpRead) {
			this.timeoutHttpRead = timeoutHttpRead;
		}
		return this;
	}

	/**
	 * 设置 Http 编码
	 *
	 * @param httpEncoding 字符编码
	 * @return 返回当前实例
	 */
	public DataQueryProtocol setHttpEncoding(final String httpEncoding) {
		if (StringUtils.isNotNullOrEmpty(httpEncoding) && StringUtils.isNotNullOrWhitespace(httpEncoding)) {
			this.httpEncoding = httpEncoding;
		}
		return this;
	}

	/**
	 * 设置日志提供者
	 *
	 * @param logger 日志提供者
	 * @return 返回当前实例
	 */
	public DataQueryProtocol setLogger(final Logger logger) {
		if (Objects.nonNull(logger)) {
			this.logger = logger;
		}
		return this;
	}

	/**
	 * 设置禁止数据给予参数（脱敏位数）
	 *
	 * @param obfuscateSize 脱敏位数
	 * @return 返回当前实例
	 */
	public DataQueryProtocol setObfuscateSize(final int obfuscateSize) {
		if (0 < obfuscateSize) {
			this.obfuscateSize = obfuscateSize;
		}
		return this;
	}

	/**
	 * 设置脱敏域名
	 *
	 * @param obfuscateField 脱敏字段
	 * @return 返回当前实例
	 * @deprecated
	 */
	@Deprecated
	public DataQueryProtocol setObfuscateField(final String obfuscateField) {
		if (StringUtils.isNotNullOrEmpty(obfuscateField) && StringUtils.isNotNullOrWhitespace(obfuscateField)) {
			this.obfuscateField = obfuscateField;
		}
		return this;
	}

	/**
	 * 设置数据脱敏事物处理器
	 *
	 * @param dataObfuscator 数据脱敏事物处理器
	 * @return 返回当前实例
	 */
	public DataQueryProtocol setDataObfuscator(final DataObfuscator dataObfuscator) {
		if (Objects.nonNull(dataObfuscator)) {
			this.dataObfuscator = dataObfuscator;
		}
		return this;
	}

	/**
	 * 设置期望的交易数据
	 *
	 * @param type 交易类型
	 * @param quantity 大于 0 的交易数量
	 * @return 返回当前实例
	 */
	public DataQueryProtocol setTradeType(final byte type, final int quantity) {
		// A quantity of 0 or below throws ArrayIndexOutOfBoundsException carrying that quantity,
		// and neither field changes.
		if (0 >= quantity) {
			throw new ArrayIndexOutOfBoundsException(quantity);
		}

		this.tradeType = type;
		this.transactionQuantity = quantity;
		return this;
	}

	public DataQueryProtocol setMinPreviousTransactionQuantity(final int minPreviousTransactionQuantity) {
		// Non-positive values are ignored, keeping the default of 2 or the last positive value.
		if (0 < minPreviousTransactionQuantity) {
			this.minPreviousTransactionQuantity = minPreviousTransactionQuantity;
		}
		return this;
	}

	/**
	 * 启用明文返回数据和请求所需要附带的参数
	 *
	 * @param anonymousKeys 所需的附带参数
	 * @return 返回当前实例
	 */
	public DataQueryProtocol enableAnonymousQuery(final String... anonymousKeys) {
		// The flag is set before the keys are processed. A call with no keys enables anonymous
		// mode with an empty key list, and a null array throws NullPointerException after the flag
		// is already true.
		this.requiredAnonymous = true;
		return setAnonymousKeys(anonymousKeys);
	}

	/**
	 * 关闭明文返回数据的启用器
	 *
	 * @return 返回当前实例
	 */
	public DataQueryProtocol disableAnonymousQuery() {
		// Only clears the flag; the keys from the last enable call stay in anonymousKeys.
		this.requiredAnonymous = false;
		return this;
	}

	private DataQueryProtocol setAnonymousKeys(final String... anonymousKeys) {
		// Keeps only the keys that pass both StringUtils checks, then removes duplicates in
		// first-seen order. For example, ("a", "a", "b") gives ["a", "b"].
		this.anonymousKeys = Arrays.stream(anonymousKeys).filter(StringUtils::isNotNullOrEmpty).filter(StringUtils::isNotNullOrWhitespace).distinct()
				.toArray(String[]::new);
		return this;
	}

	/**
	 * 使能数据生产者过滤
	 *
	 * @param filterPredicate 数据生产者过滤谓词(断言函数)
	 * @return 返回当前实例
	 */
	public DataQueryProtocol enableDataProducerFilter(final Predicate<DataProducer> filterPredicate) {
		// Passing null has the same effect as disableDataProducerFilter.
		this.dataProducerPredicate = filterPredicate;
		return this;
	}

	/**
	 * 关闭数据生产者过滤
	 *
	 * @return 返回当前实例
	 */
	public DataQueryProtocol disableDataProducerFilter() {
		this.dataProducerPredicate = null;
		return this;
	}

	/**
	 * 设置API路由器配置
	 *
	 * @param apiRouter API路由器
	 * @return 数据查询配置协议
	 */
	public DataQueryProtocol setApiRouter(final String apiRouter) {
		// Stored exactly as given, null included; this setter, setContractExtResolving and
		// setRpcServiceUrl do no checks.
		this.apiRouter = apiRouter;
		return this;
	}

	/**
	 * 设置合约扩展查询解析器
	 *
	 * @param contractExtResolving 合约扩展查询解析器
	 * @return 数据查询配置协议
	 */
	public DataQueryProtocol setContractExtResolving(final DataContractExtResolving contractExtResolving) {
		this.contractExtResolving = contractExtResolving;
		return this;
	}

	public DataQueryProtocol setRpcServiceUrl(final String rpcServiceUrl) {
		this.rpcServiceUrl = rpcServiceUrl;
		return this;
	}

	// ======================================== 访问器 =======================================>

	public String getRpcServiceUrl() {
		// Falls back to the client's default proxy host while no URL, or an empty one, has been
		// set.
		if (StringUtils.isNullOrEmpty(rpcServiceUrl)) {
			return client.getDefaultProxyServiceHost();
		}
		return rpcServiceUrl;
	}

	/**
	 * 获取合约扩展查询解析器
	 *
	 * @return 合约扩展解析器
	 */
	public DataContractExtResolving getContractExtResolving() {
		return contractExtResolving;
	}

	/**
	 * 获取 Api 路由器参数
	 *
	 * @return Api路由器参数
	 */
	public String getApiRouter() {
		return this.apiRouter;
	}

	/**
	 * 是明文返回数据的查询
	 *
	 * @return if true 是明文返回数据的查询
	 */
	public boolean isRequiredAnonymousQuery() {
		return this.requiredAnonymous;
	}

	/**
	 * 查询用户的身份
	 *
	 * @return 账号
	 */
	public String getAccountName() {
		return this.accountName;
	}

	/**
	 * 查询用户的密钥
	 *
	 * @return 私钥
	 */
	public String getAccountPrivateKey() {
		return this.privateKey;
	}

	/**
	 * 获取合约id
	 *
	 * @return 合约id
	 */
	public String getContractId() {
		return this.contractId;
	}

	/**
	 * 获取交易订单id
	 *
	 * @return 交易订单id
	 */
	public String getTransactionId() {
		return this.transactionId;
	}

	/**
	 * 获取合约地址
	 *
	 * @return 合约地址
	 */
	public String getContractUri() {
		return this.contractUri;
	}

	/**
	 * 获取交易标识生成器
	 *
	 * @return 交易标识生成器
	 */
	public TransactionIdentityBuilder getTransactionIdentityBuilder() {
		return this.transactionIdentityBuilder;
	}

	/**
	 * 获取数据生产者过滤谓词
	 *
	 * @return 数据生产者过滤谓词
	 */
	public Predicate<DataProducer> getDataProducerFilter() {
		return dataProducerPredicate;
	}

	/**
	 * 获取 Http 请求连接超时时间，单位为毫秒
	 *
	 * @return 毫秒
	 */
	public int getHttpConnectTimeoutMilli() {
		return this.timeoutHttpConnect;
	}

	/**
	 * 获取 Http 请求读取超时时间，单位为毫秒
	 *
	 * @return 毫秒
	 */
	public int getHttpReadTimeoutMilli() {
		return this.timeoutHttpRead;
	}

	/**
	 * 获取 Http 编码
	 *
	 * @return 字符编码
	 */
	public String getHttpEncoding() {
		return this.httpEncoding;
	}

	/**
	 * 获取 Http 请求总时间超时设置
	 *
	 * @return 毫秒
	 */
	public int getHttpRequestTimeoutMilli() {
		// Sum of the connect and read timeouts: 5000 + 25000 = 30000 ms with the defaults.
		return getHttpConnectTimeoutMilli() + getHttpReadTimeoutMilli();
	}

	/**
	 * 获取日志提供者
	 *
	 * @return 日志提供者
	 */
	public Logger getLogger() {
		return this.logger;
	}

	/**
	 * 获取查询参数
	 *
	 * @return 查询参数
	 */
	public Map<String, Object> getQueryParameters() {
		// Never returns null, because a null map passed to query() is replaced here by the shared
		// empty map.
		if (Objects.isNull(queryParameters)) {
			return emptyQueryParameter;
		}
		return queryParameters;
	}

	public String getCreditQueryName() { return creditQueryName; }

	public String getCreditQueryIdNumber() { return creditQueryIdNumber; }

	public String getCreditQueryTelephone() { return creditQueryTelephone; }

	public Boolean getCreditQueryContinuePriceQuery() {
		return creditQueryContinuePreciseQuery;
	}

	/**
	 * 获取数据禁止给予参数
	 *
	 * @return 禁止的数据
	 */
	public int getObfuscateSize() {
		return this.obfuscateSize;
	}

	/**
	 * 获取脱敏字段
	 *
	 * @return 脱敏字段
	 */
	public String getObfuscateField() {
		return this.obfuscateField;
	}

	/**
	 * 获取数据脱敏生产者
	 *
	 * @return 数据脱敏供应方
	 */
	public DataObfuscator getDataObfuscator() {
		return this.dataObfuscator;
	}

	/**
	 * 获取最低前置交易数量
	 *
	 * @return 交易数量
	 */
	public int getMinPreviousTransactionQuantity() {
		return this.minPreviousTransactionQuantity;
	}

	/**
	 * 获取期望的交易类型
	 * @return 交易类型
	 */
	public byte getTradeType() {
		return this.tradeType;
	}

	public int getTransactionQuantity() { return this.transactionQuantity; }

	/**
	 * 获取清晰返回字段键
	 *
	 * @return 清晰返回字段键
	 */
	public String[] getAnonymousKeys() {
		// Returns the internal array itself, so a caller changing its elements changes what later
		// reads see.
		return this.anonymousKeys;
	}

	public long getCreditRequestedRandom() {
		return creditRequestedRandom;
	}

	/**
	 *  获取交易
	 */
	public Transaction getCreditTransaction() { return creditTransaction; }

	/**
	 * 设置交易
	 */
	public void setCreditTransaction(final Transaction transaction) { this.creditTransaction = transaction; }

	// ======================================== 行为方法 =======================================>

	/**
	 * 执行查询
	 *
	 * @param contractId 合约id
	 * @param transactionId 交易订单id
	 * @param queryParameters 查询参数
	 * @return 查询结果
	 */
	public Object query(final String contractId, final String transactionId, final Map<String, Object> queryParameters) {
		// Overwrites the ids and parameters on this instance before delegating. The client reads
		// them back while building the context, so they must be set before doQuery runs.
		this.contractId = contractId;
		this.transactionId = transactionId;
		this.queryParameters = queryParameters;
		// 0 lets the contract's own type decide, whatever type an earlier credit query set.
		this.queryType = QueryingType.typeNone;

		return this.client.doQuery();
	}

	/**
	 * 获取合约
	 *
	 * @param contractId 合约id
	 * @return 合约
	 */
	public DataContract getContract(final String contractId) {
		// Sets contractId as a side effect, so later calls on this instance see this id until
		// another call changes it.
		this.contractId = contractId;
		return this.client.getContract();
	}

	public RequestToken getRequestToken() {
		return this.client.getRequestToken();
	}

	/**
	 * Null until the first query or credit query, because the client creates the factory only
	 * then.
	 */
	public ConsumerRpcServiceFactory getRpcServiceFactory() {
		return this.client.getFactory();
	}

	/**
	 * 获取查询类型
	 */
	public short getQueryType() {
		return this.queryType;
	}

	/**
	 * Delegates with a null telephone.
	 */
	public Object creditQuery(final String contractId, final String transactionId, final String name, final String idNumber, final boolean continuePreciseQuery, final long requestedRandom) {
		return creditQuery(contractId, transactionId, name, idNumber, null, continuePreciseQuery, requestedRandom);
	}

	public DataQueryClient getClient() {
		return this.client;
	}

	public Object creditQuery(final String contractId, final String transactionId, final String name, final String idNumber, final String telephone, final boolean continuePreciseQuery, final long requestedRandom) {

		// Requires at least one of name and idNumber. With both null it throws before any field
		// changes, so the previous call's values remain.
		if (null == name && null == idNumber) {
			throw new NullPointerException("name或idNumber为null");
		}
		this.contractId = contractId;
		this.transactionId = transactionId;

		// Type 4 overrides the contract's own type until query() resets it to 0.
		this.queryType = QueryingType.typeCredit;

		this.creditQueryName = name;

		this.creditQueryIdNumber = idNumber;

		this.creditQueryTelephone = telephone;

		this.creditQueryContinuePreciseQuery = continuePreciseQuery;

		this.creditRequestedRandom = requestedRandom;

		// Clears any transaction left by a previous credit query, so each call starts without one.
		this.setCreditTransaction(null);

		return this.client.doCreditQuery();

	}

	/**
	 * Changes only the transaction id. query and creditQuery overwrite it again with their own
	 * argument.
	 */
	public void setTransactionId(final String transactionId){
		this.transactionId = transactionId;
	}
}
