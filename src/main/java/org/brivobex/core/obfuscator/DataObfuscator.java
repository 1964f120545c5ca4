package org.brivobex.core.obfuscator;

/**
 * 数据脱敏（混淆）处理器。
 */
public interface DataObfuscator {

    /**
     * 混淆匿名查询的主键。
     *
     * @param keys  主键
     * @param count 干扰项个数
     * @param size  每项保留的长度
     * @return 混淆后的查询项
     */
    String[] obfuscate(String[] keys, int count, int size);

    /**
     * 以随机值混淆单个主键，即数据生产者应答中期望出现的值。
     *
     * @param key    主键
     * @param random 随机值
     * @return 混淆后的主键
     */
    String obfuscate(String key, String random);
}
