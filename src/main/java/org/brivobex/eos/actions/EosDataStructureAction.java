/*
 * Resolves data structure definitions for a set of ids from the datadict datadicts table and
 * attaches each one's schema. invokeAction sends one range query from the smallest id to the
 * largest id plus one and reads every row's schema_id. It then fetches all those schemas through a
 * single EosDataSchemaAction call and builds each Structure by matching its schema_id against the
 * schemas returned. A row missing a field, or whose schema_id has no returned schema, throws an
 * exception that carries the contract.
 */
package org.brivobex.eos.actions;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.brivobex.core.contract.DataSchema;
import org.brivobex.core.contract.DataStructure;
import org.brivobex.eos.domain.table.Row;
import org.brivobex.eos.domain.table.TableRow;
import org.brivobex.eos.exceptions.EosDataStructureCnNameNotFoundException;
import org.brivobex.eos.exceptions.EosDataStructureIdNotFoundException;
import org.brivobex.eos.exceptions.EosDataStructureNameNotFoundException;
import org.brivobex.eos.exceptions.EosDataStructureSchemaIdNotFoundException;
import org.brivobex.eos.rpc.EosClient;
import org.brivobex.utils.ObjectUtils;

public final class EosDataStructureAction extends EosAction {

    private static final String scope = "datadict";

    private static final String code = "datadict";

    private static final String table = "datadicts";

    private static final String fieldId = "id";

    private static final String fieldName = "name";

    private static final String fieldCnName = "cn_name";

    private static final String fieldSchemaId = "schema_id";

    private final class Structure implements DataStructure {

        private final int id;

        private final String name;

        private final String cnName;

        private final DataSchema schema;

        Structure(int id, String name, String cnName, DataSchema schema) {
            this.id = id;
            this.name = name;
            this.cnName = cnName;
            this.schema = schema;
        }

        @Override
        public DataSchema getSchema() {
            return schema;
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

    private static final DataStructure[] empty = new DataStructure[0];

    /**
     * Has no state between calls, so one instance serves every invocation.
     */
    private final EosDataSchemaAction schemaAction = new EosDataSchemaAction();

    public DataStructure[] invokeAction(String contract, int[] ids, EosClient client) {

        // A null or empty array returns the shared empty array without any RPC.
        if (Objects.isNull(ids)) {
            return empty;
        }

        if (0 == ids.length) {
            return empty;
        }

        TableRow tbc = new TableRow(scope, code, table);

        // getAsInt cannot fail because the array is known to be non-empty. For example, ids [4, 1]
        // give bounds "1" and "5".
        int low = Arrays.stream(ids).min().getAsInt();
        tbc.setLowerBound(String.valueOf(low));

        int upp = Arrays.stream(ids).max().getAsInt();
        // This is int arithmetic, so a maximum id of Integer.MAX_VALUE would wrap to
        // Integer.MIN_VALUE.
        tbc.setUpperBound(String.valueOf(upp + 1));

        List<Row> rows = getRows(tbc, client);

        // Null here means no row fell in the range, so no schema lookup is made.
        if (Objects.isNull(rows)) {
            return empty;
        }

        // schema_id is checked on every row before any other field. A row missing it throws here
        // even if it also lacks id or name; duplicate ids are kept, and that is harmless because
        // the schema query uses only their min and max.
        List<Integer> sids = getSchemaIds(contract, rows);

        // One ranged query fetches all schemas referenced, which may include extra ones between
        // the bounds.
        DataSchema[] ss = schemaAction.invokeAction(contract, sids, client);

        return rows.stream()
                .map(r -> newInstance(contract, r, ss))
                .toArray(DataStructure[]::new);
    }

    private DataStructure newInstance(String contract, Row row, DataSchema[] schemas) {
        // Checks run in the order id, name, cn_name, schema_id, then the schema match; the first
        // failure decides the exception.
        int id = ensureId(contract, row);

        String name = ensureName(contract, row);

        String cnm = ensureCnName(contract, row);

        int sid = ensureSchemaId(contract, row);

        DataSchema sch = ensureSchema(contract, sid, schemas);

        return new Structure(id, name, cnm, sch);
    }

    private DataSchema ensureSchema(String contract, int id, DataSchema[] schemas) {
        // Uses a linear scan for each row and takes the first schema whose id matches.
        DataSchema sch = Arrays.stream(schemas)
                .filter(s -> id == s.getId())
                .findFirst()
                .orElse(null);

        if (Objects.isNull(sch)) {
            // The same exception type is used here as for a missing schema_id field, so the two
            // cases can't be told apart by type.
            throw new EosDataStructureSchemaIdNotFoundException(contract);
        }

        return sch;
    }

    private String ensureCnName(String contract, Row row) {
        Object obj = row.get(fieldCnName);

        if (Objects.isNull(obj)) {
            throw new EosDataStructureCnNameNotFoundException(contract);
        }
        return String.valueOf(obj);
    }

    private String ensureName(String contract, Row row) {
        Object obj = row.get(fieldName);

        if (Objects.isNull(obj)) {
            throw new EosDataStructureNameNotFoundException(contract);
        }
        return String.valueOf(obj);
    }

    private int ensureId(String contract, Row row) {
        Object obj = row.get(fieldId);

        // A missing id, or one that toInt returns as null, throws the id-not-found exception.
        Integer in = ObjectUtils.toInt(obj);

        if (Objects.isNull(in)) {
            throw new EosDataStructureIdNotFoundException(contract);
        }
        return in;
    }

    private List<Integer> getSchemaIds(String contract, List<Row> rows) {
        return rows
                .stream()
                .map(r -> ensureSchemaId(contract, r))
                .collect(Collectors.toList());
    }

    /**
     * Shared by getSchemaIds and newInstance, so the same validation applies to both; newInstance
     * unboxes the result to an int.
     */
    private Integer ensureSchemaId(String contract, Row row) {
        Object obj = row.get(fieldSchemaId);

        Integer val = ObjectUtils.toInt(obj);

        if (Objects.isNull(val)) {
            throw new EosDataStructureSchemaIdNotFoundException(contract);
        }

        return val;
    }
}
