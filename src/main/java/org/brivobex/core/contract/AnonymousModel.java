package org.brivobex.core.contract;

/**
 * 无感匿名协议。
 */
public interface AnonymousModel {

    /**
     * 用于关联数据的字段。
     * @return 返回字段名。
     */
    String getField();

    /**
     * 目标保存已平台对于匿名数据的登记表名。
     * @return 表名。
     */
    String getTable();

    /**
     * 每返回一个匿名查询项需要混淆的匿名数据集大小。
     * @return 当前的大小。
     */
    int getObfuscateSize();

    /**
     * 每查询一次最小混淆的匿名查询项个数。
     * @return 个数。
     */
    int getObfuscateCount();

}
