package org.brivobex.core.contract.extra;

/**
 * 合约API的请求参数。
 */
public interface DataContractApiContext {

    /**
     * 协议请求参数。
     */
    DataContractApiParameter[] getCommonParameters();

    /**
     * 匿名请求参数。
     */
    DataContractApiParameter[] getAnonymousParameters();

    /**
     * 业务请求参数。
     */
    DataContractApiParameter[] getBizParameters();
}
