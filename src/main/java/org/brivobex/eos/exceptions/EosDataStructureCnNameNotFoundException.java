/*
 * Signals a missing Chinese name in the data dictionary by passing
 * BizStatus.notFoundDataStructureCnName and the contract code to EosInnerException.
 */
package org.brivobex.eos.exceptions;

import org.brivobex.eos.BizStatus;
import org.brivobex.eos.EosInnerException;

/**
 * 数据字典中文名称不存在。Code 1003; the message is the contract code.
 */
public class EosDataStructureCnNameNotFoundException extends EosInnerException {

    public EosDataStructureCnNameNotFoundException(String contract) {
        super(BizStatus.notFoundDataStructureCnName, contract);
    }
}
