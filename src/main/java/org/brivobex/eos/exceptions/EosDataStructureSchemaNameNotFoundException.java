package org.brivobex.eos.exceptions;

import org.brivobex.eos.BizStatus;
import org.brivobex.eos.EosInnerException;

/**
 * 数据字典 SCHEMA 名称不存在。Code 1005; the message is the contract code.
 */
public class EosDataStructureSchemaNameNotFoundException extends EosInnerException {

    public EosDataStructureSchemaNameNotFoundException(String contract) {
        super(BizStatus.notFoundDataStructureSchemaName, contract);
    }
}
