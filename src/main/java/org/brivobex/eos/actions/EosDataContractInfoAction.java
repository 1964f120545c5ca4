package org.brivobex.eos.actions;

import java.util.List;
import java.util.Objects;

import org.brivobex.eos.BizStatus;
import org.brivobex.eos.EosInnerException;
import org.brivobex.eos.domain.table.Row;
import org.brivobex.eos.rpc.EosClient;

/**
 * 数据合约基本信息。
 * Reads the "stats" table of ud.contract with the contract code as the scope; the first row is the
 * contract.
 */
public final class EosDataContractInfoAction extends EosAction {

    private static final String code = "ud.contract";

    private static final String table = "stats";

    /**
     * A contract without a row throws EosInnerException with code 1000 and the contract code.
     */
    public EosDataContractInfo invoke(String contractCode, EosClient client) {
        List<Row> rows = getRows(contractCode, code, table, client);

        if (Objects.isNull(rows)) {
            throw new EosInnerException(BizStatus.notFoundContractInfo, contractCode);
        }

        return new EosDataContractInfo(rows.get(0));
    }
}
