package org.brivobex.eos.exceptions;

import org.brivobex.eos.BizStatus;
import org.brivobex.eos.EosInnerException;

/**
 * 数据字典 SCHEMA ID不存在。Code 1004; the message is the contract code.
 */
public class EosDataStructureSchemaIdNotFoundException extends EosInnerException {

    public EosDataStructureSchemaIdNotFoundException(String contract) {
        super(BizStatus.notFoundDataStructureSchemaId, contract);
    }
}
