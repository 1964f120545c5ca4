package org.brivobex.eos.domain.table;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * get_table_rows 的应答。
 * more is true when rows past the limit remain.
 */
@Data
public class TableRowResult {

    private List<Row> rows = new ArrayList<>();

    private boolean more;

    /**
     * The primary key the next page starts at, given with more.
     */
    @JsonProperty("next_key")
    private String nextKey;
}
