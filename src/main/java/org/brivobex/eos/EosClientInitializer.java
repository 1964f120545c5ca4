/*
 * Builds an EosClient by wrapping an EosApiImpl for the host in a DefaultEosClient, and rejects a
 * null or empty host with IllegalArgumentException first.
 */
package org.brivobex.eos;

import org.brivobex.eos.rpc.DefaultEosClient;
import org.brivobex.eos.rpc.EosClient;
import org.brivobex.eos.rpc.api.EosApi;
import org.brivobex.eos.rpc.api.EosApiImpl;
import org.brivobex.utils.StringUtils;

final class EosClientInitializer {

	private EosClientInitializer() {
	}

	static EosClient newInstance(String host) {
		if (StringUtils.isNullOrEmpty(host)) {
			throw new IllegalArgumentException("eos host is required !");
		}
		EosApi api = new EosApiImpl(host);
		return new DefaultEosClient(api);
	}
}
