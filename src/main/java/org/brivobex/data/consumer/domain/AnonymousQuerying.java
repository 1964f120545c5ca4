package org.brivobex.data.consumer.domain;

import java.util.Arrays;
import java.util.Objects;

import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.obfuscator.DataObfuscator;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.data.consumer.DataQueryProtocol;
import org.brivobex.utils.StringUtils;

class AnonymousQuerying extends AbstractQuerying<DataProducer, DataProducer[]> implements Querying<DataProducer[]> {

    private final static int defaultObfuscateCount = 2;
    private final static int defaultObfuscateSize = 7;
    private static final String producerAnonymousQueryRouter = "/anonymous/query";
    private String[] obfuscatedKeys;

    private final class Argument {
        private final String anonymousTable;
        private final String[] anonymousKeys;

        Argument(String anonymousTable, String[] anonymousKeys) {
            this.anonymousTable = anonymousTable;
            this.anonymousKeys = anonymousKeys;
        }

        public String getAnonymousTable() {
            return anonymousTable;
        }

        public String[] getAnonymousKeys() {
            return anonymousKeys;
        }
    }

    private static final class QResult extends QueryResult<ResultData> {

    }

    private static final class ResultData {
        public String random;
        public String[] data;
    }

    private String[] getObfuscatedKeys(String random, QueryContext context) {
        if (Objects.isNull(obfuscatedKeys)) {
            DataObfuscator obfuscator = resolveObfuscator(context);
            obfuscatedKeys = Arrays.stream(context.getAnonymousKeys())
                    .filter(StringUtils::isNotNullOrEmpty)
                    .map(s -> obfuscator.obfuscate(s, random))
                    .toArray(String[]::new);
        }
        return obfuscatedKeys;
    }

    @Override
    protected Object resolveQueryParameter(Transaction transaction, DataContract contract, QueryContext context) {
        DataObfuscator obfuscator = resolveObfuscator(context);
        int obfuscateCount = ensureObfuscateCount(contract, context);
        int obfuscateSize = ensureObfuscateSize(contract);
        String[] keys = obfuscator.obfuscate(context.getAnonymousKeys(), obfuscateCount, obfuscateSize);
        String table = ensureObfuscateTable(contract, context);
        return new Argument(table, keys);
    }

    private String ensureObfuscateTable(DataContract contract, QueryContext context) {
        // A non-empty type from the context overrides the table of the contract's anonymous model.
        String type = context.getAnonymousType();
        if (StringUtils.isNullOrEmpty(type)) {
            type = contract.getAnonymousModel().getTable();
        }
        return type;
    }

    private int ensureObfuscateCount(DataContract contract, QueryContext context) {
        int count = context.getProtocol().getObfuscateSize();
        if (count == DataQueryProtocol.unspecifiedObfuscateSize) {
            count = contract.getAnonymousModel().getObfuscateCount();
        }
        if (0 >= count) {
            count = defaultObfuscateCount;
        }
        return count;
    }

    private int ensureObfuscateSize(DataContract contract) {
        int size = contract.getAnonymousModel().getObfuscateSize();
        if (0 >= size) {
            size = defaultObfuscateSize;
        }
        return size;
    }

    private DataObfuscator resolveObfuscator(QueryContext context) {
        return context.getProtocol().getDataObfuscator();
    }

    @Override
    protected String resolveProducerApi(DataProducer producer, QueryContext context) {
        return producerAnonymousQueryRouter;
    }

    @Override
    protected Class<? extends QueryResult<ResultData>> getQueryResultType() {
        return QResult.class;
    }

    @Override
    protected DataProducer parseResult(Object resultData,
                                       Invoker<DataProducer, DataProducer[]> invoker,
                                       Transaction transaction,
                                       DataContract contract,
                                       QueryContext context) {
        ResultData data = (ResultData) resultData;
        boolean matched = Arrays.stream(getObfuscatedKeys(data.random, context))
                .anyMatch(k -> Arrays.stream(data.data).anyMatch(s -> s.equals(k)));

        if (matched) {
            return invoker.getProducer();
        }

        return null;
    }

    @Override
    protected DataProducer[] doneQuery(Invoker<DataProducer, DataProducer[]>[] invokers, DataContract contract, QueryContext context) {
        // getResult blocks on each invoker in turn. Failed calls and non-matching producers both
        // yield null and are left out, so errors do not surface from this query.
        return Arrays.stream(invokers)
                .map(Invoker::getResult)
                .filter(Objects::nonNull)
                .toArray(DataProducer[]::new);
    }

    @Override
    protected byte getQueryingType() {
        return QueryingType.typeAnonymous;
    }
}
