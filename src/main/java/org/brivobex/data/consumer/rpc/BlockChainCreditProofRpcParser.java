/*
 * Turns an RPC response body into a credit proof by reading the JSON text with JsonUtils; an
 * IOException during parsing is rethrown wrapped in a RuntimeException.
 */
package org.brivobex.data.consumer.rpc;

import java.io.IOException;

import org.brivobex.core.credit.BlockChainCreditProof;
import org.brivobex.core.credit.BlockChainCreditProofObject;
import org.brivobex.utils.JsonUtils;
import org.brivobex.utils.rpc.parser.RpcParser;

public class BlockChainCreditProofRpcParser implements RpcParser<BlockChainCreditProof> {

	@Override
	public Class<BlockChainCreditProof> getReturnType() {
		return BlockChainCreditProof.class;
	}

	@Override
	public BlockChainCreditProof parse(String content) {
		try {
			// The JSON is bound to the concrete BlockChainCreditProofObject class, while callers
			// see only the BlockChainCreditProof type that getReturnType reports.
			return JsonUtils.toObject(content, BlockChainCreditProofObject.class);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
