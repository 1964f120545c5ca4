package org.brivobex.eos.domain.table;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 合约表查询条件，即 get_table_rows 的请求体。
 * Null bounds and key type are left out of the request, so the node reads from the first row on.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableRow {

    /**
     * The short form asks for the whole table.
     */
    private static final int wholeTable = Integer.MAX_VALUE;

    /**
     * Rows are asked for as JSON objects, not as packed hex.
     */
    private final boolean json = true;

    private String scope;

    private String code;

    private String table;

    /**
     * Inclusive lower bound of the primary key.
     */
    @JsonProperty("lower_bound")
    private String lowerBound;

    /**
     * Exclusive upper bound of the primary key.
     */
    @JsonProperty("upper_bound")
    private String upperBound;

    private int limit;

    @JsonProperty("key_type")
    private String keyType;

    public TableRow(String scope, String code, String table) {
        this(scope, code, table, null, null, wholeTable, null);
    }

    public TableRow(String scope,
                    String code,
                    String table,
                    String lowerBound,
                    String upperBound,
                    int limit,
                    String keyType) {
        this.scope = scope;
        this.code = code;
        this.table = table;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.limit = limit;
        this.keyType = keyType;
    }
}
