/*
 * Answers blockchain data queries by delegating each one to an EOS action object, together with a
 * client built from the host. Contract lookup combines contract info with the producers for this
 * context's own account. Structure and extension resolution are handed to the contract as
 * callbacks. Transaction list queries merge the results of the named and the anonymous fetch
 * actions, while single-transaction queries use only the named action.
 */
package org.brivobex.eos;

import java.util.Objects;

import org.brivobex.core.blockchain.BlockChainDataContext;
import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.contract.DataStructure;
import org.brivobex.core.contract.extra.DataContractExtResolving;
import org.brivobex.core.credit.CreditProofCapitalAccount;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.eos.account.EosAccountInitializer;
import org.brivobex.eos.actions.DataProducerAction;
import org.brivobex.eos.actions.EosAnonymousTransactionFetchAction;
import org.brivobex.eos.actions.EosDataContract;
import org.brivobex.eos.actions.EosDataContractInfo;
import org.brivobex.eos.actions.EosDataContractInfoAction;
import org.brivobex.eos.actions.EosDataStructureAction;
import org.brivobex.eos.actions.EosTransactionFetchAction;
import org.brivobex.eos.actions.SignedDataContractAction;
import org.brivobex.eos.rpc.EosClient;

public class EosDataContext implements BlockChainDataContext {

	/**
	 * The action objects are static, so every context instance shares them and passes its own
	 * client on each call.
	 */
	private final static SignedDataContractAction signedAction = new SignedDataContractAction();
	private final static EosDataContractInfoAction infoAction = new EosDataContractInfoAction();
	private final static DataProducerAction producerAction = new DataProducerAction();
	/**
	 * Both transaction fetchers receive the same producer action instance.
	 */
	private final static EosTransactionFetchAction transactionAction = new EosTransactionFetchAction(producerAction);
	private final static EosAnonymousTransactionFetchAction anonymousTransactionAction = new EosAnonymousTransactionFetchAction(
			producerAction);
	private final static EosDataStructureAction structureAction = new EosDataStructureAction();

	/**
	 * The account given at construction is used only for the producer lookup in getDataContract;
	 * the other queries take the account as a parameter.
	 */
	private final String account;
	private final EosClient client;

	public EosDataContext(String account, String host) {
		this.account = account;
		this.client = EosClientInitializer.newInstance(host);
	}

	@Override
	public String getPublicKey(String account) {
		// A fresh account object is built from the client on each call, just to read its public
		// key.
		return EosAccountInitializer.newInstance(account, client).getPublicKey();
	}

	@Override
	public String[] getDataContracts(String account) {
		return signedAction.invoke(account, client);
	}

	@Override
	public DataContract getDataContract(long contractId) {
		throw new UnsupportedOperationException();
	}


	@Override
	public DataContract getDataContract(String contractCode, DataContractExtResolving extResolving) {

		try {
			EosDataContractInfo info = infoAction.invoke(contractCode, client);
			DataProducer[] producers = producerAction.invoke(account, contractCode, client);
			// The extension and structure lookups are passed as lambdas rather than run here; a
			// null extResolving makes the extension callback return null.
			return new EosDataContract(contractCode, info, producers, 
					() -> Objects.isNull(extResolving) 
						? null 
						: extResolving.resolve(contractCode),
					ids -> resolveStructures(contractCode, ids));
		} catch (Exception cause) {
			// Any exception from the info lookup, the producer lookup or the contract construction
			// is wrapped in EosInnerException.
			throw new EosInnerException(cause);
		}
	
	}

	private DataStructure[] resolveStructures(String contract, int[] ids) {
		return structureAction.invokeAction(contract, ids, client);
	}

	@Override
	public Transaction[] getTransactions(String account, DataContract contract) {
		// Named transactions come first in the merged array, followed by the anonymous ones.
		return merge(
				transactionAction.fetch(account, contract, client),
				anonymousTransactionAction.fetch(account, contract, client));
	}

	/**
	 * Concatenates the two arrays; for example, with left of length 2 and right of length 3 the
	 * result has length 5, left at indexes 0 to 1 and right at 2 to 4. A null array throws
	 * NullPointerException when its length is read.
	 */
	private Transaction[] merge(Transaction[] left, Transaction[] right) {
		Transaction[] arr = new Transaction[left.length + right.length];
		System.arraycopy(left, 0, arr, 0, left.length);
		System.arraycopy(right, 0, arr, left.length, right.length);
		return arr;
	}

	@Override
	public Transaction getTransaction(String transactionId, String account, DataContract contract) {
		return transactionAction.fetch(transactionId, account, contract, client);
	}

	@Override
	public Transaction[] getPublished(String account, DataContract contract) {
		return merge(
				transactionAction.fetchPublished(account, contract, client), 
				anonymousTransactionAction.fetchPublished(account, contract, client));
	}

	@Override
	public Transaction getPublished(String transactionId, String account, DataContract contract) {
		return transactionAction.fetchPublished(transactionId, account, contract, client);
	}

	@Override
	public CreditProofCapitalAccount getCreditProofAccount(String account) {
		throw new UnsupportedOperationException();
	}
}
