/*
 * Holds data contracts as they are written and returns one by id.
 */
package org.brivobex.data.consumer.data;

import org.brivobex.core.contract.DataContract;

public interface DataContractStream {
    void write(DataContract contract);
    DataContract get(String contractId);
}
