/*
 * Tests the EOS action classes against an in-memory EosClient. The client answers table reads from
 * the tables map, which each test fills through dictionary or a direct put, keyed
 * "code/scope/table". Each read returns a page of at most two rows, and the next page is reached
 * through the "#i" next key. Every other client method throws, so the tests exercise only the
 * actions' table reads and the results or exceptions they build from them.
 */
package org.brivobex.eos.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.brivobex.core.contract.DataStructure;
import org.brivobex.eos.EosInnerException;
import org.brivobex.eos.domain.account.Account;
import org.brivobex.eos.domain.table.Row;
import org.brivobex.eos.domain.table.TableRow;
import org.brivobex.eos.domain.table.TableRowResult;
import org.brivobex.eos.domain.transaction.Action;
import org.brivobex.eos.domain.transaction.SignedTransaction;
import org.brivobex.eos.domain.transaction.UnSignTransaction;
import org.brivobex.eos.exceptions.EosDataStructureIdNotFoundException;
import org.brivobex.eos.exceptions.EosDataStructureNameNotFoundException;
import org.brivobex.eos.exceptions.EosDataStructureSchemaIdNotFoundException;
import org.brivobex.eos.exceptions.EosDataStructureSchemaNameNotFoundException;
import org.brivobex.eos.rpc.EosClient;

class EosActionsTest {

    // code/scope/table -> rows, in pages of two; bounds are not applied, but a lower bound "#i"
    // (the next_key given with more) starts the page at row i
    private final Map<String, List<Row>> tables = new HashMap<>();

    /**
     * Only getTableRow answers. Each of the other four methods throws
     * UnsupportedOperationException, so an action under test that reached for them would fail with
     * that exception instead of an assertion.
     */
    private final EosClient client = new EosClient() {
        public TableRowResult getTableRow(TableRow tableRow) {
            List<Row> rows = tables.getOrDefault(
                    tableRow.getCode() + "/" + tableRow.getScope() + "/" + tableRow.getTable(), List.of());
            // A missing lower bound becomes the text "null", which does not start with "#", so the
            // page starts at row 0.
            String bound = String.valueOf(tableRow.getLowerBound());
            int from = bound.startsWith("#") ? Integer.parseInt(bound.substring(1)) : 0;
            TableRowResult result = new TableRowResult();
            // Example with three rows: from 0 gives rows 0 and 1, more is true because 2 < 3, and
            // the next key is "#2". Then from 2 gives row 2 only, and more is false because 4 < 3
            // fails. An empty table gives subList(0, 0), which is empty.
            result.setRows(rows.subList(from, Math.min(from + 2, rows.size())));
            result.setMore(from + 2 < rows.size());
            // The next key is set even on the last page, so only more marks the end here.
            result.setNextKey("#" + (from + 2));
            return result;
        }

        public Account getAccount(String accountName) {
            throw new UnsupportedOperationException();
        }

        public UnSignTransaction invokeContract(Action action, Map<String, Object> data) {
            throw new UnsupportedOperationException();
        }

        public String invokeContract(Action action, Map<String, Object> data, String privateKey) {
            throw new UnsupportedOperationException();
        }

        public SignedTransaction signTransactionLocally(UnSignTransaction transaction, String privateKey) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * With no rows at all, the list actions return empty arrays, but the contract-info action is
     * expected to throw EosInnerException with code "1000".
     */
    @Test
    void emptyTablesGiveEmptyListsButNoContractInfo() {
        assertEquals(0, new SignedDataContractAction().invoke("consumer1", client).length);
        assertEquals(0, new DataProducerAction().invoke("consumer1", "ct.x", client).length);
        EosInnerException e = assertThrows(EosInnerException.class,
                () -> new EosDataContractInfoAction().invoke("ct.x", client));
        assertEquals("1000", e.getCode());
    }

    @Test
    void rowsPastAPageAreReadFromTheNextKey() {
        tables.put("ud.contract/consumer1/signed", List.of(row("contract", "ct.a"), row("contract", "ct.b"),
                row("contract", "ct.c")));
        // The preemptive timeout turns an endless loop into a failure: a reader that ignored
        // next_key would ask again from row 0, see more as true and never stop.
        String[] codes = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> new SignedDataContractAction().invoke("consumer1", client));
        assertArrayEquals(new String[]{"ct.a", "ct.b", "ct.c"}, codes);
    }

    @Test
    void structuresGetTheSchemaOfTheirSchemaId() {
        // Structure 1 points to schema 8 and structure 2 to schema 7, while the schema rows are
        // given as 7 then 8. The assertions therefore pass only if schemas are matched by id and
        // not by position.
        dictionary(List.of(row("id", 1, "name", "age", "cn_name", "年龄", "schema_id", 8),
                        row("id", 2, "name", "city", "cn_name", "城市", "schema_id", 7)),
                row("id", 7, "name", "text", "cn_name", "文本"), row("id", 8, "name", "int", "cn_name", "整数"));
        DataStructure[] arr = new EosDataStructureAction().invokeAction("ct.x", new int[]{1, 2}, client);
        assertEquals(2, arr.length);
        assertEquals("age", arr[0].getName());
        assertEquals("int", arr[0].getSchema().getName());
        assertEquals(2, arr[1].getId());
        assertEquals(7, arr[1].getSchema().getId());
    }

    @Test
    void incompleteDictionaryRowsAreRefused() {
        // Each case below breaks one thing for structure 1: its id is missing, its name is
        // missing, its schema_id 9 has no schema row, or the schema row lacks a name. Each case
        // expects its own exception type.
        Row schema = row("id", 7, "name", "text", "cn_name", "文本");
        dictionary(List.of(row("name", "age", "cn_name", "年龄", "schema_id", 7)), schema);
        assertRefused(EosDataStructureIdNotFoundException.class);
        dictionary(List.of(row("id", 1, "cn_name", "年龄", "schema_id", 7)), schema);
        assertRefused(EosDataStructureNameNotFoundException.class);
        dictionary(List.of(row("id", 1, "name", "age", "cn_name", "年龄", "schema_id", 9)), schema);
        assertRefused(EosDataStructureSchemaIdNotFoundException.class);
        dictionary(List.of(row("id", 1, "name", "age", "cn_name", "年龄", "schema_id", 7)), row("id", 7, "cn_name", "文本"));
        assertRefused(EosDataStructureSchemaNameNotFoundException.class);
    }

    private void assertRefused(Class<? extends Throwable> type) {
        assertThrows(type, () -> new EosDataStructureAction().invokeAction("ct.x", new int[]{1}, client));
    }

    /**
     * Both dictionary tables sit under code and scope "datadict"; calling again replaces both
     * tables, which lets one test try several dictionaries in turn.
     */
    private void dictionary(List<Row> structures, Row... schemas) {
        tables.put("datadict/datadict/datadicts", structures);
        tables.put("datadict/datadict/schema", List.of(schemas));
    }

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException, and a
     * key that is not a String throws ClassCastException.
     */
    private static Row row(Object... pairs) {
        Row row = new Row();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }
}
