/*
 * Defines a query strategy: run a query against a data contract within a context and return a
 * typed result.
 */
package org.brivobex.data.consumer.domain;

import org.brivobex.core.contract.DataContract;

/**
 * 查询过程
 *
 * @param <Result> 查询结果类型
 */
public interface Querying<Result> {
    Result query(DataContract contract, QueryContext context);
}
