/*
 * Signals a missing name in the data dictionary by passing BizStatus.notFoundDataStructureName and
 * the contract code to EosInnerException.
 */
package org.brivobex.eos.exceptions;

import org.brivobex.eos.BizStatus;
import org.brivobex.eos.EosInnerException;

/**
 * 数据字典名称不存在。Code 1002; the message is the contract code.
 */
public class EosDataStructureNameNotFoundException extends EosInnerException {

    public EosDataStructureNameNotFoundException(String contract) {
        super(BizStatus.notFoundDataStructureName, contract);
    }
}
