/*
 * A data dictionary item, linked to the schema it belongs to.
 */
package org.brivobex.core.contract;

/**
 * 数据字典项。
 */
public interface DataStructure {

    DataSchema getSchema();

    int getId();

    String getName();

    String getCnName();
}
