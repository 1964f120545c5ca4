/*
 * Identifies a data dictionary schema by numeric id and two names.
 */
package org.brivobex.core.contract;

/**
 * 数据字典 SCHEMA。
 */
public interface DataSchema {

    int getId();

    String getName();

    String getCnName();
}
