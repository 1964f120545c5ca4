/*
 * Extension data of a contract, which carries only the API parameter context.
 */
package org.brivobex.core.contract.extra;

/**
 * 合约扩展数据。
 */
public interface DataContractExt {

    DataContractApiContext getApiContext();
}
