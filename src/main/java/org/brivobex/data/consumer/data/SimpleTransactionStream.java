/*
 * Keeps transactions in a concurrent map whose keys combine producer account, contract code,
 * transaction type and id, filled both by the chain synchronizer's write calls and by transactions
 * this class publishes itself. Every lookup that misses forces one round through
 * BlockChainDataSynchronize.defaultSynchronize().sync() and then looks once more. The lookup
 * without an id goes further: if nothing is found it builds, publishes and stores a new
 * transaction, then announces it through an asynchronous message upload. A transaction naming
 * several producers is stored once per producer, under one key each.
 */
package org.brivobex.data.consumer.data;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.message.SimpleMessageUploader;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.core.transaction.TransactionPublisher;
import org.brivobex.data.consumer.DataQueryProtocol;
import org.brivobex.data.consumer.data.message.TransactionPublishedMessageData;
import org.brivobex.data.consumer.exceptions.TradeModeUnSupportedException;
import org.brivobex.data.consumer.exceptions.TransactionPublishFailureException;
import org.brivobex.utils.DateUtils;
import org.brivobex.utils.StringUtils;

public class SimpleTransactionStream implements TransactionStream {

    /**
     * Transaction built here for publishing; creator, trade type and quantity come from the
     * protocol, and construction fails unless the contract offers a matching trade model.
     */
    private final class TransactionModel implements Transaction {

        private final String id;
        private final String creator;
        private final byte transactionType;
        private final byte tradeType;
        private final int quantity;
        private final long timestamp;
        private final DataContract contract;
        private final DataProducer[] tradeTo;

        TransactionModel(String id,
                         byte transactionType,
                         DataProducer tradeTo,
                         DataContract contract,
                         DataQueryProtocol protocol) {
            this.id = id;
            this.creator = protocol.getAccountName();
            this.transactionType = transactionType;
            this.tradeType = protocol.getTradeType();
            this.quantity = protocol.getTransactionQuantity();
            this.contract = contract;
            // Nanosecond clock reading; match compares publish times to pick the oldest entry for
            // a prefix.
            this.timestamp = DateUtils.unixNano();
            // Exactly one producer, so write stores this transaction under a single key.
            this.tradeTo = new DataProducer[]{ tradeTo };
            checkTradeModel();
        }

        private void checkTradeModel() {
            // Both values must match the same model: trade type 1 with quantity 10 passes only if
            // one model has type 1 and quantity 10, not merely one with type 1 and another with
            // quantity 10.
            if (Arrays.stream(contract.getTradeModels()).anyMatch(m -> tradeType == m.getTradeType() && quantity == m.getQuantity()))
                return;
            throw new TradeModeUnSupportedException(tradeType, quantity);
        }

        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public String getScope() {
            return this.contract.getCode();
        }

        @Override
        public String getCreator() {
            return this.creator;
        }

        @Override
        public byte getTransactionType() {
            return this.transactionType;
        }

        @Override
        public byte getTradeType() {
            return this.tradeType;
        }

        @Override
        public int getQuantity() {
            return this.quantity;
        }

        @Override
        public DataProducer[] getProducers() {
            return this.tradeTo;
        }

        @Override
        public long getPublishTime() {
            return timestamp;
        }
    }

    private final TransactionPublisher publisher;
    /**
     * Key is producer/scope/type/id; the same Transaction object appears once per producer it
     * names.
     */
    private final Map<String, Transaction> container;

    SimpleTransactionStream(TransactionPublisher publisher) {
        this.publisher = publisher;
        this.container = new ConcurrentHashMap<>();
    }

    @Override
    public void write(Transaction transaction) {
        // Puts one entry per producer, replacing any entry already under that key; a transaction
        // with no producers stores nothing.
        final String tid = transaction.getId(), scope = transaction.getScope();
        final byte tp = transaction.getTransactionType();
        Arrays.stream(transaction.getProducers()).forEach(p ->
                container.put(ensureKey(tid, tp, p.getAccount(), scope), transaction));
    }

    private String ensureKey(final String transactionId,
                             final byte transactionType,
                             final String producerAccount,
                             final String scope) {
        // The id comes last so that a key built with an empty id is a prefix of every key for that
        // producer, scope and type. Example: producer "p", scope "c", type 1, id "42" gives
        // "p/c/1/42", and the prefix is "p/c/1/". The "/", which no account name holds, keeps
        // type 1 from matching type 12 and producer "p" with scope "c1" from matching "p1" with "c".
        return producerAccount + "/" + scope + "/" + transactionType + "/" + transactionId;
    }

    @Override
    public void remove(Transaction transaction) {
        // Rebuilds the same keys write made, so it only removes entries when given the same id,
        // type, scope and producers.
        final String tid = transaction.getId(), scope = transaction.getScope();
        final byte tp = transaction.getTransactionType();
        Arrays.stream(transaction.getProducers()).forEach(p ->
                container.remove(ensureKey(tid, tp, p.getAccount(), scope)));
    }

    @Override
    public Transaction get(DataProducer producer,
                           String transactionId,
                           byte transactionType,
                           DataContract contract,
                           DataQueryProtocol protocol) {
        String key = ensureKey(transactionId, transactionType, producer.getAccount(), contract.getCode());
        int retries = 1, tries = 0;
        Transaction t;
        // First lookup; on a miss tries goes from 0 to 1 and sync runs once, and a second miss
        // ends the loop because 1 > 1 is false, returning null. sync throws if the synchronizer
        // has not been created.
        while (Objects.isNull(t = container.get(key)) && retries > tries++)
            BlockChainDataSynchronize.defaultSynchronize().sync();
        return t;
    }

    /**
     * Synchronized, so two callers that miss the same producer and type publish one transaction.
     */
    @Override
    public synchronized Transaction get(DataProducer producer,
                                        byte transactionType,
                                        DataContract contract,
                                        DataQueryProtocol protocol) {
        // Empty id turns the key into a prefix, for example "p/c/1/", matching every id for that
        // producer, contract and type.
        String pre = ensureKey("", transactionType, producer.getAccount(), contract.getCode());
        int retries = 1, tries = 0;
        Transaction t;
        // Same single-retry loop as the lookup by id, but any transaction under the prefix counts
        // as a hit.
        while (Objects.isNull(t = match(pre)) && retries > tries++)
            BlockChainDataSynchronize.defaultSynchronize().sync();
        if (Objects.isNull(t)) {
            // Nothing found even after a sync, so a new transaction is published and stored; a
            // later call with the same producer and type then finds it through match.
            t = publishNew(transactionType, producer, contract, protocol);
            write(t);
        }
        return t;
    }

    private Transaction publishNew(byte transactionType,
                                   DataProducer producer,
                                   DataContract contract,
                                   DataQueryProtocol protocol) {
        // The id comes from the protocol's identity builder; a TradeModeUnSupportedException from
        // the constructor stops the call before anything is published.
        Transaction t = new TransactionModel(protocol.getTransactionIdentityBuilder().build(), transactionType, producer, contract, protocol);
        // A null or empty result from the publisher counts as failure: it throws with the contract
        // code, and nothing is stored.
        if (StringUtils.isNullOrEmpty(publisher.publish(t, contract)))
            throw new TransactionPublishFailureException(contract.getCode());
        return onTransactionPublishedAdvice(t, contract, protocol);
    }

    private Transaction onTransactionPublishedAdvice(final Transaction transaction,
                                                     final DataContract contract,
                                                     final DataQueryProtocol protocol) {

        // The upload runs asynchronously, and the same transaction is returned whatever it does.
        SimpleMessageUploader.uploadAsync(new TransactionPublishedMessageData.Data(transaction));

        return transaction;
    }

    // Oldest published transaction whose key starts with the given prefix.
    private Transaction match(String keyPrefix) {
        // Scans every key, so cost grows with the map size. The nonNull filter drops keys whose
        // entry was removed between reading the key set and the get, and no match returns null.
        return container.keySet().stream()
                .filter(k -> k.startsWith(keyPrefix))
                .map(container::get)
                .filter(Objects::nonNull)
                .min(Comparator.comparing(Transaction::getPublishTime))
                .orElse(null);
    }
}
