/*
 * Loads the extension data of a contract, looked up by contract id.
 */
package org.brivobex.core.contract.extra;

/**
 * 合约扩展数据解析器。
 */
public interface DataContractExtResolving {

    DataContractExt resolve(String contractId);
}
