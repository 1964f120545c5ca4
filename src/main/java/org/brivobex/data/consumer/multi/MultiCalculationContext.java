/*
 * Per-query environment for a multiparty calculation: identifiers for the query, contract and
 * account, signing and verification helpers, and creation of RPC service objects bound to a given
 * data producer.
 */
package org.brivobex.data.consumer.multi;

import org.brivobex.core.contract.DataProducer;

/**
 * <p>Multiparty Computation Context Interface</p>
 * 多方计算上下文接口<p/>
 * <p>
 * multi-party computation context interface
 */

public interface MultiCalculationContext {

	String getQueryId();
	String getContractId();
	String getAccount();
	String getPublicKey();
	String signature(final String data);
	boolean verify(final String data, final String signature, final String publicKey);
	<S> S newRpcService(final DataProducer producer, final Class<S> serviceType);
}
