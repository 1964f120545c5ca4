package org.brivobex.eos.domain.table;

import java.util.HashMap;

/**
 * 合约表中的一行：列名到值。
 * Numbers arrive as Integer where they fit, else as Long.
 */
public class Row extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
