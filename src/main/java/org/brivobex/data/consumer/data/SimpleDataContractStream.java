package org.brivobex.data.consumer.data;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.brivobex.core.contract.DataContract;

public final class SimpleDataContractStream implements DataContractStream {

    private final Map<String, DataContract> container;

    SimpleDataContractStream() {
        this.container = new ConcurrentHashMap<>();
    }

    public void write(DataContract contract) {
        // Keyed by contract code; a later write with the same code replaces the earlier one.
        container.put(contract.getCode(), contract);
    }

    public DataContract get(String contractId) {
        // On a miss, force one synchronization round and look again.
        int retries = 1, tries = 0;
        DataContract dc;
        // retries = 1 limits this to a single sync() call, and a miss after it returns null. Throws
        // if the synchronizer has not been created yet.
        while (Objects.isNull(dc = container.get(contractId)) && retries > tries++)
            BlockChainDataSynchronize.defaultSynchronize().sync();
        return dc;
    }

}
