/*
 * Turns matching order rows into Transaction objects. Each public fetch method fixes a status
 * (published 0 or passed 1) and hands off to a private fetch, which streams rows() through the
 * creator, type and status filters and builds each match with newInstance. newInstance resolves
 * the row's producer accounts through the DataProducerAction given at construction, so each built
 * transaction also costs one producer lookup per listed account. The reader keeps no state between
 * calls besides its type and producer action.
 */
package org.brivobex.eos.actions;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducerObject;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.core.transaction.TransactionObject;
import org.brivobex.eos.domain.table.Row;
import org.brivobex.eos.rpc.EosClient;
import org.brivobex.utils.ObjectUtils;

/**
 * 交易订单读取器。
 * Reads the "orders" table of ud.contract with the contract code as the scope, keeping the rows the
 * account created with this reader's order type (1, named). Status 0 is a published order, status 1
 * a passed one.
 */
public class EosTransactionFetchAction extends EosAction {

    private static final String code = "ud.contract";

    private static final String table = "orders";

    private static final String fieldId = "id";

    private static final String fieldCreator = "creator";

    private static final String fieldType = "type";

    private static final String fieldTradeType = "trade_type";

    private static final String fieldQuantity = "quantity";

    private static final String fieldProducers = "producers";

    private static final String fieldPublishTime = "publish_time";

    private static final String fieldStatus = "status";

    private static final byte namedType = 1;

    private static final int publishedStatus = 0;

    private static final int passedStatus = 1;

    private static final Transaction[] empty = new Transaction[0];

    /**
     * Looks up each producer account listed in a row, once per account for every transaction
     * built.
     */
    private final DataProducerAction producerAction;

    /**
     * Used both as the row filter in rows() and as the transaction type set on every result.
     */
    private final byte type;

    public EosTransactionFetchAction(DataProducerAction producerAction) {
        this(producerAction, namedType);
    }

    /**
     * For readers of another order type, e.g. the anonymous one.
     */
    EosTransactionFetchAction(DataProducerAction producerAction, byte type) {
        this.producerAction = producerAction;
        this.type = type;
    }

    /**
     * 已通过的交易。
     */
    public Transaction[] fetch(String account, DataContract contract, EosClient client) {
        return fetch(account, contract, passedStatus, client);
    }

    /**
     * 已发布的交易。
     */
    public Transaction[] fetchPublished(String account, DataContract contract, EosClient client) {
        return fetch(account, contract, publishedStatus, client);
    }

    /**
     * 已通过的一个交易；没有时为 null。
     */
    public Transaction fetch(String transactionId, String account, DataContract contract, EosClient client) {
        return fetch(transactionId, account, contract, passedStatus, client);
    }

    /**
     * 已发布的一个交易；没有时为 null。
     */
    public Transaction fetchPublished(String transactionId, String account, DataContract contract, EosClient client) {
        return fetch(transactionId, account, contract, publishedStatus, client);
    }

    private Transaction[] fetch(String account, DataContract contract, int status, EosClient client) {
        return rows(account, contract, status, client)
                .map(r -> newInstance(r, contract, client))
                .toArray(Transaction[]::new);
    }

    /**
     * Scans the filtered rows in table order and returns the first whose id, as text, equals
     * transactionId; an Integer id 42 matches "42".
     */
    private Transaction fetch(String transactionId, String account, DataContract contract, int status, EosClient client) {
        return rows(account, contract, status, client)
                .filter(r -> Objects.equals(transactionId, String.valueOf(r.get(fieldId))))
                .findFirst()
                .map(r -> newInstance(r, contract, client))
                .orElse(null);
    }

    /**
     * The account's rows of this type and status, in table order.
     */
    private Stream<Row> rows(String account, DataContract contract, int status, EosClient client) {
        // A null result from getRows counts as an empty table rather than an error.
        List<Row> rows = getRows(contract.getCode(), code, table, client);

        if (Objects.isNull(rows)) {
            return Stream.empty();
        }

        // The int cast makes type box to an Integer like status does; a boxed Byte never equals an
        // Integer under Objects.equals.
        return rows.stream()
                .filter(r -> Objects.equals(account, r.get(fieldCreator)))
                .filter(r -> Objects.equals((int) type, ObjectUtils.toInt(r.get(fieldType))))
                .filter(r -> Objects.equals(status, ObjectUtils.toInt(r.get(fieldStatus))));
    }

    /**
     * trade_type, quantity and publish_time must be numbers or numeric strings. Producers without
     * a stats row are left out.
     */
    private Transaction newInstance(Row row, DataContract contract, EosClient client) {
        TransactionObject trx = new TransactionObject();
        trx.setId(String.valueOf(row.get(fieldId)));
        // The scope is the contract code, the same scope the row was read from.
        trx.setScope(contract.getCode());
        trx.setCreator((String) row.get(fieldCreator));
        // Rows were already filtered to this type, so the reader's own type is set instead of
        // rereading the row.
        trx.setTransactionType(type);
        // byteValue keeps only the low 8 bits, so a trade_type of 258 becomes 2.
        trx.setTradeType(ObjectUtils.toInt(row.get(fieldTradeType)).byteValue());
        trx.setQuantity(ObjectUtils.toInt(row.get(fieldQuantity)));
        trx.setProducers(resolveProducers(row.get(fieldProducers), client));
        trx.setPublishTime(toLong(row.get(fieldPublishTime)));
        return trx;
    }

    private DataProducerObject[] resolveProducers(Object accounts, EosClient client) {
        // A missing or non-collection producers value, null included, yields an empty array
        // instead of failing.
        if (!(accounts instanceof Collection)) {
            return new DataProducerObject[0];
        }

        // Null accounts are skipped before lookup, and the remaining accounts keep their order.
        return ((Collection<?>) accounts).stream()
                .filter(Objects::nonNull)
                .map(a -> producerAction.invoke(String.valueOf(a), client))
                .filter(Objects::nonNull)
                .map(DataProducerObject::new)
                .toArray(DataProducerObject[]::new);
    }

    /**
     * Nodes may write a 64-bit number as a string.
     */
    private long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // A missing value becomes the text "null" and throws NumberFormatException, as any
        // non-numeric text does.
        return Long.parseLong(String.valueOf(value));
    }
}
