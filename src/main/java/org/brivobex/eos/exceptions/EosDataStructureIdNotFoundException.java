package org.brivobex.eos.exceptions;

import org.brivobex.eos.BizStatus;
import org.brivobex.eos.EosInnerException;

/**
 * 数据字典 ID不存在。Code 1001; the message is the contract code.
 */
public class EosDataStructureIdNotFoundException extends EosInnerException {

    public EosDataStructureIdNotFoundException(String contract) {
        super(BizStatus.notFoundDataStructureId, contract);
    }
}
