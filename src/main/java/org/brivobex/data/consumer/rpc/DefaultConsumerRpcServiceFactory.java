/*
 * Builds HTTP RPC client proxies for a data consumer. The constructor captures the protocol and a
 * token builder, and creates an RSA signature handler from the account's private key and the
 * account's public key. newInstance resolves the target URL, wires these into an
 * HttpRpcServiceInvokeHandler with a credit proof parser, and lets the generic RpcServiceFactory
 * create the proxy.
 */
package org.brivobex.data.consumer.rpc;

import org.brivobex.core.rpc.HttpRpcServiceInvokeHandler;
import org.brivobex.data.consumer.DataQueryProtocol;
import org.brivobex.data.consumer.data.BlockChainDataSynchronize;
import org.brivobex.utils.StringUtils;
import org.brivobex.utils.UrlUtils;
import org.brivobex.utils.rpc.DefaultRpcServiceFactory;
import org.brivobex.utils.rpc.RpcException;
import org.brivobex.utils.rpc.RpcServiceFactory;
import org.brivobex.utils.rpc.RpcServiceInvokeHandler;
import org.brivobex.utils.rpc.RpcServiceTokenBuilder;
import org.brivobex.utils.rpc.RsaRpcServiceSignatureHandler;

/**
 * RPC 工厂的默认实现。
 */
final class DefaultConsumerRpcServiceFactory implements ConsumerRpcServiceFactory {

	private final DataQueryProtocol protocol;
	private final RsaRpcServiceSignatureHandler signatureHandler;
	private final RpcServiceTokenBuilder tokenBuilder;

	private final class TokenBuilder implements RpcServiceTokenBuilder {

		@Override
		public String buildToken() {
			// Reads the token from the protocol each time one is built, rather than keeping a copy
			// from construction time.
			return protocol.getRequestToken().getToken();
		}
	}

	DefaultConsumerRpcServiceFactory(DataQueryProtocol protocol) {
		this.protocol = protocol;
		this.tokenBuilder = new TokenBuilder();
		// The public key is looked up once, at construction, through the default synchronizer's
		// data context, so building this factory already needs that context to answer.
		this.signatureHandler = new RsaRpcServiceSignatureHandler(protocol.getAccountPrivateKey(),
				ensurePublicKey(protocol));
	}

	private String ensurePublicKey(DataQueryProtocol protocol) {
		return BlockChainDataSynchronize.defaultSynchronize().getDataContext().getPublicKey(protocol.getAccountName());
	}

	@Override
	public <T> T newInstance(Class<? extends T> serviceInterface, String url) {
		RpcServiceInvokeHandler handler = new HttpRpcServiceInvokeHandler(ensureUrl(url), tokenBuilder, signatureHandler,
				new BlockChainCreditProofRpcParser());
		RpcServiceFactory factory = new DefaultRpcServiceFactory(handler);
		return factory.newInstance(serviceInterface);
	}

	/**
	 * A null or empty URL falls back to the protocol's RPC URL, and the check runs again after
	 * trimming so an empty address raises RpcException instead of producing a handler.
	 */
	private String ensureUrl(String url) {
		if (StringUtils.isNullOrEmpty(url)) {
			url = protocol.getRpcServiceUrl();
		}

		url = UrlUtils.removeLastPathSymbol(url);
		if (StringUtils.isNullOrEmpty(url)) {
			throw new RpcException(" RPC 服务地址不存在!");
		}

		return url;
	}
}
