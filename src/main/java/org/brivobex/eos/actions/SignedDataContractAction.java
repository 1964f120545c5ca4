package org.brivobex.eos.actions;

import java.util.List;
import java.util.Objects;

import org.brivobex.core.BizConstant;
import org.brivobex.eos.domain.table.Row;
import org.brivobex.eos.rpc.EosClient;

/**
 * 账号已签署的数据合约。
 * Reads the "signed" table of ud.contract with the account as the scope.
 */
public final class SignedDataContractAction extends EosAction {

    private static final String code = "ud.contract";

    private static final String table = "signed";

    private static final String fieldContract = "contract";

    /**
     * The contract codes in row order; an account without rows gives the shared empty array.
     */
    public String[] invoke(String account, EosClient client) {
        List<Row> rows = getRows(account, code, table, client);

        if (Objects.isNull(rows)) {
            return BizConstant.emptyStringArray;
        }

        return rows.stream()
                .map(r -> r.get(fieldContract))
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .toArray(String[]::new);
    }
}
