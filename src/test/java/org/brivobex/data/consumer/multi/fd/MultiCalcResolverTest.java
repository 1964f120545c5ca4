/*
 * Tests the default FData resolver, which adds up or averages one named input value across
 * producer records. The shared inputs yield 2 and "3" under the name "v". The first comes from the
 * top of a record, the second from inside its "data" list. Sums are therefore 5 and averages 2.5,
 * and unsupported types, formulas or values raise distinct exceptions.
 */
package org.brivobex.data.consumer.multi.fd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.data.consumer.multi.MultiCalcFormula;
import org.brivobex.data.consumer.multi.MultiCalcInput;
import org.brivobex.data.consumer.multi.MultiCalcResolver;

class MultiCalcResolverTest {

    private final MultiCalcResolver resolver = FDataMultiCalcResolver.getDefault();

    // values 2 and "3" (under "data", after a record without "v"); the input without "v" is skipped
    private final List<MultiCalcInput> inputs = List.of(input(Map.of("v", 2)),
            input(Map.of("data", List.of(Map.of("w", 1), Map.of("v", "3")))), input(Map.of("w", 9)));

    @Test
    void eachTypeFamilyAddsInItsOwnTypeAndAveragesAsDouble() {
        // Expected boxed result per type: BYTE and SHORT give Integer 5, INT, INTEGER and LONG
        // give Long 5, FLOAT gives Float and DOUBLE gives Double. assertEquals tells 5 from 5L, so
        // the type is pinned.
        Map<String, Object> sums = Map.of("BYTE", 5, "SHORT", 5, "INT", 5L, "INTEGER", 5L, "LONG", 5L,
                "FLOAT", 5f, "DOUBLE", 5d);
        sums.forEach((type, sum) -> {
            for (String expr : new String[]{"ADD", "SUM", "COUNT"}) {
                // ADD, SUM and COUNT are all expected to give the sum, 5.
                assertEquals(sum, resolver.resolve(inputs, formula(expr, type), null), expr + " " + type);
            }
            // AVG is Double 2.5 for every type: 5 divided by two values.
            assertEquals(2.5d, resolver.resolve(inputs, formula("AVG", type), null), type);
        });
    }

    @Test
    void noValueGivesNullAndUnknownTypesExprsAndFormatsFail() {
        // With no "v" in any record the result is null, not zero.
        assertNull(resolver.resolve(List.of(input(Map.of("w", 1))), formula("SUM", "LONG"), null));
        assertThrows(MultiCalcResultResolverUnsupportedException.class,
                () -> resolver.resolve(inputs, formula("SUM", "CHAR"), null));
        assertThrows(DataObjectFormulaUnsupportedException.class,
                () -> resolver.resolve(inputs, formula("MAX", "LONG"), null));
        // "abc" cannot be read as a number, and true below cannot be read as an INT.
        assertThrows(DataObjectFormatException.class,
                () -> resolver.resolve(List.of(input(Map.of("v", "abc"))), formula("SUM", "DOUBLE"), null));
        assertThrows(DataObjectFormatException.class,
                () -> resolver.resolve(List.of(input(Map.of("v", true))), formula("SUM", "INT"), null));
    }

    /**
     * Both output and input names are fixed; only the expression and the type vary.
     */
    private static MultiCalcFormula formula(String expr, String type) {
        return new MultiCalcFormula() {
            public String getOutputName() { return "out"; }
            public String getExpr() { return expr; }
            public String getInputName() { return "v"; }
            public String getInputType() { return type; }
        };
    }

    private static MultiCalcInput input(Map<String, Object> data) {
        return new MultiCalcInput() {
            public DataProducer getProducer() { return null; }
            public Map<String, Object> getData() { return data; }
        };
    }
}
