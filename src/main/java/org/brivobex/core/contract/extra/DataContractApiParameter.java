/*
 * One API parameter of a contract, described by a name and a type text.
 */
package org.brivobex.core.contract.extra;

/**
 * 合约API参数。
 */
public interface DataContractApiParameter {

    String getName();

    String getType();
}
