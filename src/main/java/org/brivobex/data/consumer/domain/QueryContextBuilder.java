/*
 * Builds QueryContext instances backed by the block-chain synchroniser chosen for each protocol.
 * The one shared builder keeps no state, so each build call creates a new Context. That Context
 * looks up contracts and fetches and removes transactions through the synchroniser's streams. It
 * also gives each query an id taken from a nanosecond timestamp.
 */
package org.brivobex.data.consumer.domain;

import java.util.Objects;

import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.data.consumer.BizConstants;
import org.brivobex.data.consumer.DataQueryProtocol;
import org.brivobex.data.consumer.data.BlockChainDataSynchronize;
import org.brivobex.utils.DateUtils;
import org.brivobex.utils.StringUtils;

/**
 * 查询上下文
 */
public final class QueryContextBuilder {

    private final class Context implements QueryContext {

        /**
         * Fixed when the context is created, as the decimal string of the nanosecond timestamp.
         */
        private final String id = String.valueOf(DateUtils.unixNano());

        private final BlockChainDataSynchronize dataSynchronize;

        private final DataQueryProtocol protocol;

        Context(BlockChainDataSynchronize dataSynchronize, DataQueryProtocol protocol) {
            this.dataSynchronize = dataSynchronize;
            this.protocol = protocol;
        }

        @Override
        public String getAnonymousType() {
            // No anonymous type is ever supplied by this context.
            return null;
        }

        @Override
        public String[] getAnonymousKeys() {
            return this.protocol.getAnonymousKeys();
        }

        @Override
        public String getQueryId() {
            return this.id;
        }

        @Override
        public DataQueryProtocol getProtocol() {
            return protocol;
        }

        @Override
        public DataContract getContract() {
            String cid = this.protocol.getContractId();
            // A null or empty contract id is rejected before the lookup. The stream's result is
            // returned exactly as it comes.
            if (StringUtils.isNullOrEmpty(cid)) {
                throw new IllegalArgumentException(BizConstants.msgRequiredContractId);
            }
            return this.dataSynchronize.getContractStream().get(cid);
        }

        @Override
        public Transaction getTransaction(byte transactionType, DataProducer producer, DataContract contract) {
            // A transaction is always tied to a producer, so a null producer is rejected.
            if (Objects.isNull(producer)) {
                throw new IllegalArgumentException(BizConstants.msgRequiredDataProducer);
            }

            return this.dataSynchronize.getTransactionStream().get(producer, transactionType, contract, protocol);
        }

        @Override
        public void doneTransaction(Transaction transaction) {
            // A null transaction is ignored, so callers may end transactions unconditionally.
            if (Objects.isNull(transaction)) {
                return;
            }

            this.dataSynchronize.getTransactionStream().remove(transaction);
        }
    }

    /**
     * This is the only instance, since the constructor is implicit and the class is final and
     * stateless.
     */
    private static final QueryContextBuilder instance = new QueryContextBuilder();

    public static QueryContextBuilder defaultBuilder() {
        return instance;
    }

    public QueryContext build(DataQueryProtocol protocol) {
        return new Context(BlockChainDataSynchronize.defaultSynchronize(protocol), protocol);
    }
}
