/*
 * Publishes transactions to EOS through a publish action, using the account, private key and host
 * client stored at construction. Publishing by order id always throws
 * UnsupportedOperationException.
 */
package org.brivobex.eos;

import org.brivobex.core.contract.DataContract;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.core.transaction.TransactionPublisher;
import org.brivobex.eos.actions.EosTransactionPublishAction;
import org.brivobex.eos.rpc.EosClient;

public class EosTransactionPublisher implements TransactionPublisher {

	private final String account;
	private final String privateKey;
	private final EosClient client;
	private final EosTransactionPublishAction action;

	public EosTransactionPublisher(String account, String privateKey, String host) {
		this.account = account;
		this.privateKey = privateKey;
		this.client = EosClientInitializer.newInstance(host);
		this.action = new EosTransactionPublishAction();
	}

	@Override
	public String publish(Transaction transaction, DataContract contract) {
		action.invoke(account, privateKey, transaction, client);
		// The returned id is read from the transaction that was passed in, after the action
		// returns; nothing returned by the chain is used.
		return transaction.getId();
	}

	@Override
	public void publish(String orderId) {
		throw new UnsupportedOperationException();
	}
}
