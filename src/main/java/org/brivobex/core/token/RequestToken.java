/*
 * Obtains and caches an access token for one account. When asked, it signs a clock-based random
 * value with the caller's signing function. It sends the account, that value and the signature as
 * a query string to the login-signature endpoint, and keeps the returned token with a local expiry
 * time. getToken reuses the cached token until that expiry passes, then fetches a new one.
 */
package org.brivobex.core.token;

import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.brivobex.utils.DateUtils;
import org.brivobex.utils.JsonUtils;
import org.brivobex.utils.http.HttpClient;

public final class RequestToken
{
	
	private static final Logger log = LoggerFactory.getLogger(RequestToken.class);
	
	/**
	 * Token默认有效期 (Ms)
	 */
	private static final int defaultTimeout = 2 * 3600 * 1000;
	
	/**
	 * The only status code in the JSON reply that counts as success; any other makes newToken fail
	 * with the reply's code and summary.
	 */
	private static final int okCode = 200;
	
	private static final String api = "/account/login_signature";
	
	// 请求参数
	private static final String propertyAccount = "account";
	private static final String propertyRandom = "random_msg";
	private static final String propertySign = "signed_msg";
	
	/**
	 * 用户身份
	 */
	private final String account;
	
	/**
	 * 签名算法
	 */
	private final Function<String, String> signFunc;
	
	/**
	 * 令牌申请端点
	 */
	private final String url;
	
	/**
	 * Token最大有效时长
	 */
	private final int timeout;
	
	/**
	 * Null until the first getToken call, and replaced once it has expired.
	 */
	private Token token;
	
	private final class Token
	{
		
		/**
		 * 令牌
		 */
		private final String token;
		
		/**
		 * 令牌过期时间
		 */
		private final long expired;
		
		Token(String token, int timeout)
		{
			this.token = token;
			// Expiry is counted from local receipt time. For example, a token fetched at 1,000 ms
			// with the 7,200,000 ms default expires at 7,201,000 ms.
			this.expired = DateUtils.unixMill() + timeout;
		}
		
		String getToken()
		{
			return token;
		}
		
		boolean isExpired()
		{
			// Uses <=, so the token already counts as expired at the exact expiry millisecond.
			return this.expired <= DateUtils.unixMill();
		}
		
	}
	
	private static final class Rep
	{
		
		/**
		 * 状态码
		 */
		public int code;
		
		/**
		 * 令牌
		 */
		public String data;
		
		/**
		 * 消息
		 */
		public String summary;
		
		boolean isOk()
		{
			return code == okCode;
		}
		
	}
	
	public RequestToken(String account, Function<String, String> signFunc, String url, int timeout)
	{
		this.account = account;
		this.signFunc = signFunc;
		this.url = ensureUrl(url);
		this.timeout = timeout;
	}
	
	private String ensureUrl(String url)
	{
		// Appends the API path unless it is already there, so "base" and
		// "base/account/login_signature" reach the same endpoint. A null url throws
		// NullPointerException here.
		if (url.endsWith(api)) {
			return url;
		}
		return url + api;
	}
	
	public RequestToken(String account, Function<String, String> signFunc, String url)
	{
		this(account, signFunc, url, defaultTimeout);
	}
	
	/**
	 * 双重校验
	 *
	 * @param account
	 *         用户身份
	 * @param signFunc
	 *         签名算法
	 * @return 令牌
	 */
	private Token ensureToken(String account, Function<String, String> signFunc)
	{
		if (Objects.isNull(token)) {
			return token = newToken(account, signFunc);
		}
		if (token.isExpired()) {
			return token = newToken(account, signFunc);
		}
		return token;
	}
	
	/**
	 * 申请新的Token
	 *
	 * @param account
	 *         用户身份
	 * @param signFunc
	 *         签名算法
	 * @return 令牌
	 */
	private Token newToken(String account, Function<String, String> signFunc)
	{
		try {
			// The current nanosecond clock value is the random message that the signing function
			// signs.
			String rand = String.valueOf(DateUtils.unixNano());
			String sign = signFunc.apply(rand);
			String[] arr = { propertyAccount + "=" + account,
					propertyRandom + "=" + rand,
					propertySign + "=" + sign };
			// Yields account=..&random_msg=..&signed_msg=.. with the values inserted exactly as
			// they are.
			String qs = String.join("&", arr);
			String content = HttpClient.getConfig().get().getResponse(this.url + "?" + qs).getContent();
			// 查询串含签名，不写入日志
			log.info("Token query url:" + this.url);
			final Rep rep = JsonUtils.toObject(content, Rep.class);
			if (!rep.isOk()) {
				throw new RequestTokenException("(" + rep.code + ") " + rep.summary);
			}
			
			return new Token(rep.data, timeout);
		} catch (Exception cause) {
			// Every failure, including the non-200 case thrown above, leaves as
			// RequestTokenException; ensureToken then does not replace the cached token.
			throw new RequestTokenException(cause);
		}
		
	}
	
	public String getToken()
	{
		return ensureToken(account, signFunc).getToken();
	}
	
	public String getAccount()
	{
		return account;
	}
	
}
