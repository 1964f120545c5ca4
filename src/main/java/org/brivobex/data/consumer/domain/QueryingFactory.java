/*
 * Creates a new Querying for each call, chosen by a contract type code built from QueryingType
 * flags. Unknown codes, and suppliers that return null, raise QueryingTypeUnSupportedException
 * with the code as its message.
 */
package org.brivobex.data.consumer.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.brivobex.data.consumer.exceptions.QueryingTypeUnSupportedException;

public final class QueryingFactory {

    private static final QueryingFactory defaultFactory = new QueryingFactory();

    private final Map<Short, Supplier<Querying>> queries;

    /**
     * For example, code 1 gives a new DefaultQuerying and code 3 an AnonymousThenQuerying. Code 5
     * (normal plus credit) has no entry, so it throws.
     */
    public static Querying getQuerying(short contractType) {
        Supplier<Querying> f = defaultFactory.queries.get(contractType);
        if (Objects.isNull(f)) {
            throw new QueryingTypeUnSupportedException(String.valueOf(contractType));
        }
        Querying q = f.get();
        if (Objects.isNull(q)) {
            throw new QueryingTypeUnSupportedException(String.valueOf(contractType));
        }
        return q;
    }

    private QueryingFactory() {
        this.queries = ensureQueries();
    }

    private Map<Short, Supplier<Querying>> ensureQueries() {
        Map<Short, Supplier<Querying>> qs = new HashMap<>();
        qs.put((short) QueryingType.typeAnonymous, AnonymousQuerying::new);
        qs.put((short) QueryingType.typeNormal, DefaultQuerying::new);
        // 0b0010 | 0b0001 = 3, so the anonymous and normal flags together select a separate
        // strategy.
        qs.put((short) (QueryingType.typeAnonymous | QueryingType.typeNormal), AnonymousThenQuerying::new);
        qs.put((short)QueryingType.typeCredit, CreditQuerying::new);

        return qs;
    }
}
