/*
 * Calculation settings of a contract: enabled flag, type, a resource url with its SHA-1, and data
 * set ids.
 */
package org.brivobex.core.contract;

/**
 * 计算模型。
 */
public interface CalculationModel {

    boolean isEnable();

    /**
     * 0 默认模型，1 自定义模型。
     */
    short getCalcType();

    String getResourceSha1();

    String getResourceUrl();

    /**
     * 数据字典ID。
     */
    int[] getDataSets();
}
