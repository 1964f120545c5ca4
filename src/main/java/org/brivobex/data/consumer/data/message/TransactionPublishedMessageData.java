/*
 * Presents a published transaction as a transaction-action message. The interface fixes the action
 * type and adds creator, trade type, quantity, publish time and recipient accounts. Data fills
 * each of these by reading a wrapped Transaction.
 */
package org.brivobex.data.consumer.data.message;

import java.util.Arrays;

import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.message.TransactionActionMessageData;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.utils.DateUtils;

public interface TransactionPublishedMessageData extends TransactionActionMessageData {
    @Override
    default short getActionType() {
        // Fixed at 1 for every implementation that does not override it.
        return 1;
    }

    String getCreator();

    byte getTradeType();

    int getQuantity();

    long getPublishedTime();

    String[] getTradeTo();

    final class Data implements TransactionPublishedMessageData {
        /**
         * Unix seconds taken once in the constructor, so this records when the message was built
         * rather than when getTimestamp is called. The other getters read the wrapped transaction
         * live.
         */
        private final long timestamp;
        private final Transaction transaction;

        public Data(Transaction transaction) {
            this.transaction = transaction;
            this.timestamp = DateUtils.unixSec();
        }

        @Override
        public String getCreator() {
            return transaction.getCreator();
        }

        @Override
        public byte getTradeType() {
            return transaction.getTradeType();
        }

        @Override
        public int getQuantity() {
            return transaction.getQuantity();
        }

        @Override
        public long getPublishedTime() {
            return transaction.getPublishTime();
        }

        @Override
        public String[] getTradeTo() {
            // Builds a new array on each call, with one account name per producer in the
            // transaction's producer order.
            return Arrays.stream(transaction.getProducers())
                    .map(DataProducer::getAccount)
                    .toArray(String[]::new);
        }

        @Override
        public String getTransactionId() {
            return transaction.getId();

        }

        @Override
        public String getContractId() {
            // The contract id is taken from the transaction's scope.
            return transaction.getScope();
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }
    }
}
