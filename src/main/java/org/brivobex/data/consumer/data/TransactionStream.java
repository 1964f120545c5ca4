/*
 * Stores transactions against their producers and contracts, and looks one up either by id or,
 * with no id, by producer, type and contract alone. The shorter id lookup passes
 * QueryingType.typeNormal as the transaction type.
 */
package org.brivobex.data.consumer.data;

import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.data.consumer.DataQueryProtocol;
import org.brivobex.data.consumer.domain.QueryingType;

public interface TransactionStream {

    void write(Transaction transaction);

    void remove(Transaction transaction);

    default Transaction get(DataProducer producer,
                            String transactionId,
                            DataContract contract,
                            DataQueryProtocol protocol) {
        return get(producer, transactionId, QueryingType.typeNormal, contract, protocol);
    }

    Transaction get(DataProducer producer,
                    String transactionId,
                    byte transactionType,
                    DataContract contract,
                    DataQueryProtocol protocol);

    /**
     * Finds any transaction for this producer, type and contract; the implementation shown
     * publishes and stores a new one when none is found.
     */
    Transaction get(DataProducer producer,
                    byte transactionType,
                    DataContract contract,
                    DataQueryProtocol protocol);

}
