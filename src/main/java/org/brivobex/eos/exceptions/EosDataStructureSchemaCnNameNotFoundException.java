package org.brivobex.eos.exceptions;

import org.brivobex.eos.BizStatus;
import org.brivobex.eos.EosInnerException;

/**
 * 数据字典 SCHEMA 中文名称不存在。Code 1006; the message is the contract code.
 */
public class EosDataStructureSchemaCnNameNotFoundException extends EosInnerException {

    public EosDataStructureSchemaCnNameNotFoundException(String contract) {
        super(BizStatus.notFoundDataStructureSchemaCnName, contract);
    }
}
