/*
 * Loads data schema definitions for a list of ids from the datadict schema table. invokeAction
 * turns the ids into one range query from the smallest id to the largest id plus one and pages
 * through it with the base getRows. Each row becomes a fixed Schema, and a row missing id, name or
 * cn_name throws an exception that carries the contract. EosDataStructureAction uses this class to
 * fetch, in one call, the schemas its rows refer to.
 */
package org.brivobex.eos.actions;

import java.util.List;
import java.util.Objects;

import org.brivobex.core.contract.DataSchema;
import org.brivobex.eos.domain.table.Row;
import org.brivobex.eos.domain.table.TableRow;
import org.brivobex.eos.exceptions.EosDataStructureSchemaCnNameNotFoundException;
import org.brivobex.eos.exceptions.EosDataStructureSchemaIdNotFoundException;
import org.brivobex.eos.exceptions.EosDataStructureSchemaNameNotFoundException;
import org.brivobex.eos.rpc.EosClient;
import org.brivobex.utils.ObjectUtils;

/**
 * EOS数据结构模板动作执行器
 *
 */
public final class EosDataSchemaAction extends EosAction {

    private static final String scope = "datadict";

    private static final String code = "datadict";

    private static final String table = "schema";

    private static final String fieldId = "id";

    private static final String fieldName = "name";

    private static final String fieldCnName = "cn_name";

    private final class Schema implements DataSchema {


        private final int id;

        private final String name;

        private final String cnName;

        Schema(int id, String name, String cnName) {
            this.id = id;
            this.name = name;
            this.cnName = cnName;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getCnName() {
            return cnName;
        }
    }

    private static final DataSchema[] empty = new DataSchema[0];

    /**
     * A null or empty id list returns the shared empty array without querying.
     */
    DataSchema[] invokeAction(String contract, List<Integer> ids, EosClient client) {
        if (Objects.isNull(ids)) {
            return empty;
        }

        if (0 == ids.size()) {
            return empty;
        }

        TableRow tbc = new TableRow(scope, code, table);

        // For example, ids [5, 2, 9] give lower bound "2" and upper bound "10". Every row whose
        // key falls in that range is returned, including ids that are not in the list, and
        // duplicate ids have no effect.
        int low = ids.stream().min(Integer::compareTo).orElse(-1);
        tbc.setLowerBound(String.valueOf(low));

        int upp = ids.stream().max(Integer::compareTo).orElse(-1);
        // This is int arithmetic, so an id of Integer.MAX_VALUE would wrap to Integer.MIN_VALUE.
        tbc.setUpperBound(String.valueOf(upp + 1));

        List<Row> rows = getRows(tbc, client);

        if (Objects.isNull(rows)) {
            return empty;
        }

        // Schemas come out in the table's row order, and one bad row fails the whole call.
        return rows.stream()
                .map(r -> newInstance(contract, r))
                .toArray(DataSchema[]::new);
    }

    private DataSchema newInstance(String contract, Row row) {
        // Fields are checked in the order id, name, cn_name, so the first missing one decides
        // which exception is thrown.
        int id = ensureId(contract, row);

        String name = ensureName(contract, row);

        String cnm = ensureCnName(contract, row);

        return new Schema(id, name, cnm);
    }

    private String ensureCnName(String contract, Row row) {
        Object obj = row.get(fieldCnName);

        if (Objects.isNull(obj)) {
            throw new EosDataStructureSchemaCnNameNotFoundException(contract);
        }
        return String.valueOf(obj);
    }

    private String ensureName(String contract, Row row) {
        Object obj = row.get(fieldName);

        if (Objects.isNull(obj)) {
            throw new EosDataStructureSchemaNameNotFoundException(contract);
        }
        return String.valueOf(obj);
    }

    /**
     * A missing id, or one that ObjectUtils.toInt returns as null, throws the id-not-found
     * exception.
     */
    private int ensureId(String contract, Row row) {
        Object obj = row.get(fieldId);

        Integer in = ObjectUtils.toInt(obj);

        if (Objects.isNull(in)) {
            throw new EosDataStructureSchemaIdNotFoundException(contract);
        }
        return in;
    }
}
