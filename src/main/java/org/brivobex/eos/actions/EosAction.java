/*
 * Base class for the EOS table-read and contract-call helpers. getRows builds a TableRow query and
 * pulls page after page until the node reports no more, gathering every row; an empty result comes
 * back as null, and an EosException is rethrown as EosInnerException. invokeAction builds an
 * Action on the contract with one account@permission authorizer and submits it with the private
 * key. On failure the EosException's code and message are carried into a TransferException.
 */
package org.brivobex.eos.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.brivobex.eos.EosInnerException;
import org.brivobex.eos.domain.table.Row;
import org.brivobex.eos.domain.table.TableRow;
import org.brivobex.eos.domain.table.TableRowResult;
import org.brivobex.eos.domain.transaction.Action;
import org.brivobex.eos.domain.transaction.Authorizer;
import org.brivobex.eos.exception.EosException;
import org.brivobex.eos.rpc.EosClient;
import org.brivobex.utils.exception.TransferException;

/**
 * EOS动作执行基类
 *
 */
abstract class EosAction {

    final List<Row> getRows(String scope, String code, String tableName, EosClient client) {
        TableRow rowCondition = new TableRow(scope, code, tableName);
        return getRows(rowCondition, client);
    }

    /**
     * The passed condition is changed in place from the second page on, so its bounds after the
     * call are those of the last page requested.
     */
    final List<Row> getRows(TableRow rowCondition, EosClient client) {
        try {
            List<Row> rs = new ArrayList<>();
            // next stays false for the first pass, so the first page uses the caller's bounds
            // unchanged.
            boolean next = false;
            TableRowResult rst = null;

            do {
                // Before every page after the first, the bounds are re-derived from all rows
                // gathered so far through the overridable hooks; without a lower bound from them
                // the next page starts at the node's next_key.
                if (next) {
                    String lowerBound = resolveLowerBound(rs);
                    // rst is non-null here because next only becomes true after a page has been
                    // fetched.
                    rowCondition.setLowerBound(Objects.isNull(lowerBound) ? rst.getNextKey() : lowerBound);
                    // With the base hook, this sets the upper bound to null for every page after
                    // the first.
                    rowCondition.setUpperBound(resolveUpperBound(rs));
                }
                rst = client.getTableRow(rowCondition);
                rs.addAll(rst.getRows());
            } while (next = rst.isMore());

            // No match at all gives null instead of an empty list, and every caller in these files
            // checks for null.
            if (!rs.isEmpty()) {
                return rs;
            }
        } catch (EosException cause) {
            throw new EosInnerException(cause);
        }

        return null;
    }

    /**
     * Hooks for paging. The base versions return null bounds, so the pages follow the node's
     * next_key.
     */
    protected String resolveLowerBound(List<Row> rows) {
        return null;
    }

    protected String resolveUpperBound(List<Row> rows) {
        return null;
    }

    /**
     * code is the contract account the action runs on; the action is signed with privateKey and
     * authorized as account with the given permission.
     */
    final void invokeAction(String account,
                            String privateKey,
                            String actionName,
                            String code,
                            Map<String, Object> parameters,
                            String permission,
                            EosClient client) {

        try {
            Action contractAction = newContractAction(actionName, code);

            authContractAction(account, contractAction, permission);

            client.invokeContract(contractAction, parameters, privateKey);

        } catch (EosException cause) {

            // Only EosException is converted; other runtime exceptions from the client pass
            // through unchanged.
            throw new TransferException(cause.getCode(), cause.getMessage());
        }
    }

    /**
     * The authorization list always holds exactly one actor/permission pair.
     */
    private void authContractAction(String account,
                                    Action action,
                                    String permission) {

        List<Authorizer> authorization = new ArrayList<>();

        Authorizer authorizer = new Authorizer();

        authorizer.setActor(account);

        authorizer.setPermission(permission);

        authorization.add(authorizer);

        action.setAuthorization(authorization);
    }

    private Action newContractAction(String actionName,
                                     String contractId) {

        Action action = new Action();
        action.setAccount(contractId);
        action.setName(actionName);

        return action;
    }
}
