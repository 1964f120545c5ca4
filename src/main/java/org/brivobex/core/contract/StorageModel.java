/*
 * Storage model that exposes only whether storage is enabled for the contract.
 */
package org.brivobex.core.contract;

/**
 * 存储模型。
 */
public interface StorageModel {

    boolean isEnable();
}
