/*
 * Mutable producer record with Lombok-generated accessors. The copy constructor reads the three
 * values from any DataProducer, turning another implementation into this one.
 */
package org.brivobex.core.contract;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 数据生产者的可写实现。
 */
@Data
@NoArgsConstructor
public class DataProducerObject implements DataProducer {

    private String account;

    private String serviceUri;

    private String publicKey;

    public DataProducerObject(DataProducer producer) {
        this.account = producer.getAccount();
        this.serviceUri = producer.getServiceUri();
        this.publicKey = producer.getPublicKey();
    }
}
