/*
 * Limits the query to producers that an anonymous query reports as matching, narrowed by the
 * protocol's producer filter when one is set. Everything else is inherited from DefaultQuerying.
 */
package org.brivobex.data.consumer.domain;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Predicate;

import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;

class AnonymousThenQuerying extends DefaultQuerying implements Querying<Object> {
    @Override
    protected DataProducer[] resolveProducers(DataContract contract, QueryContext context) {
        AnonymousQuerying q = new AnonymousQuerying();
        DataProducer[] arr = q.query(contract, context);
        Predicate<DataProducer> f = context.getProtocol().getDataProducerFilter();
        if (Objects.nonNull(f)) {
            arr = Arrays.stream(arr)
                    .filter(f)
                    .toArray(DataProducer[]::new);
        }
        return arr;
    }
}
