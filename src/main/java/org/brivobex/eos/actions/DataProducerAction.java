/*
 * Reads the data providers of a contract from EOS tables and turns them into DataProducer objects.
 * invoke(account, contractId, client) first lists provider account names from the "providers"
 * table under the contract's scope. It then runs the single-provider invoke for each name, which
 * reads that provider's "stats" row, fetches its public key and wraps both in a Producer. Names
 * with no stats rows come back null and are dropped. Both inner actions extend EosAction, so they
 * use its paging getRows and its null-on-empty result.
 */
package org.brivobex.eos.actions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.brivobex.core.BizConstant;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.eos.account.EosAccountInitializer;
import org.brivobex.eos.domain.table.Row;
import org.brivobex.eos.rpc.EosClient;

/**
 * 数据提供方动作处理器
 *
 */
public final class DataProducerAction extends EosAction {

    private static final String tableProvidersCode = "ud.contract";

    private static final String tableProviders = "providers";

    private static final String tableContract = "stats";

    private static final String contractProviderCode = "acntstats";

    private static final String fieldAccountName = "name";

    private static final String fieldServiceUri = "service_url";

    private static final String fieldStatus = "certification_status";

    /**
     * Producer.status is true only when the row's certification_status converts to this value.
     */
    private static final byte okAccountStatus = 2;

    /**
     * Used when certification_status is missing or not a Number, which makes status false.
     */
    private static final byte undefinedAccountStatus = -1;

    private final class Producer implements DataProducer {

        private final String name;

        private final String service;

        private final boolean status;

        private final String publicKey;

        Producer(String publicKey, Map map) {
            this.publicKey = publicKey;
            name = ensureAccount(map);
            service = ensureService(map);
            // Examples: 2 or 2.0 gives byte 2, so status is true; the text "2" is not a Number, so
            // it gives -1 and status is false. byteValue keeps only the low 8 bits, so 258 also
            // gives 2.
            status = okAccountStatus == ensureStatus(map);
        }

        /**
         * Returns null when the field is missing; otherwise String.valueOf turns any value type
         * into text.
         */
        private String ensureAccount(Map map) {
            Object value = map.get(fieldAccountName);
            if (Objects.isNull(value)) {
                return null;
            }
            return String.valueOf(value);
        }

        private String ensureService(Map map) {
            Object value = map.get(fieldServiceUri);
            if (Objects.isNull(value)) {
                return null;
            }
            return String.valueOf(value);
        }

        private byte ensureStatus(Map map) {
            Object value = map.get(fieldStatus);
            if (Objects.isNull(value)) {
                return undefinedAccountStatus;
            }
            if (value instanceof Number) {
                return ((Number) value).byteValue();
            }
            return undefinedAccountStatus;
        }

        @Override
        public String getAccount() {
            return name;
        }

        @Override
        public String getServiceUri() {
            return service;
        }

        @Override
        public String getPublicKey() {
            return publicKey;
        }
    }

    private final class ProducerSetAction extends EosAction {

        String[] invoke(String account, String contractId, EosClient client) {

            // The scope is the contract id, and the code and table are the fixed providers table.
            List<Row> rows = getRows(contractId, tableProvidersCode, tableProviders, client);

            // getRows returns null when no row matched, so that case maps to the shared empty
            // array.
            if (Objects.isNull(rows)) {
                return BizConstant.emptyStringArray;
            }

            return rows.stream()
                    .map(m -> m.get(fieldAccountName))
                    .toArray(String[]::new);
        }
    }

    private final class ProducerInfoAction extends EosAction {

        DataProducer invoke(String producerAccount, EosClient client) {
            // The scope is the provider's own account, read from its stats table.
            List<Row> rows = getRows(producerAccount, contractProviderCode, tableContract, client);

            if (Objects.isNull(rows)) {
                return null;
            }

            // A second RPC, made only once a stats row exists, fetches the account to take its
            // public key. A blank account name throws IllegalArgumentException from the
            // initializer.
            String publicKey = EosAccountInitializer.newInstance(producerAccount, client).getPublicKey();

            // Only the first stats row is used; any further rows are ignored.
            return new Producer(publicKey, rows.get(0));
        }
    }

    private final ProducerSetAction setAction = new ProducerSetAction();

    private final ProducerInfoAction infoAction = new ProducerInfoAction();

    /**
     * Issues one providers query, then one stats query and one account fetch per listed name. The
     * output keeps the order of the providers table.
     */
    public DataProducer[] invoke(String account, String contractId, EosClient client) {
        String[] arr = setAction.invoke(account, contractId, client);
        return Arrays.stream(arr)
                .map(s -> invoke(s, client))
                .filter(Objects::nonNull)
                .toArray(DataProducer[]::new);
    }

    public DataProducer invoke(String account, EosClient client) {
        return infoAction.invoke(account, client);
    }
}
