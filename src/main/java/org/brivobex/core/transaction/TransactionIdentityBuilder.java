/*
 * Makes order ids from nanosecond time plus a random suffix, through one shared instance.
 */
package org.brivobex.core.transaction;

import java.util.concurrent.ThreadLocalRandom;

import org.brivobex.utils.DateUtils;

/**
 * 交易订单ID生成器。
 */
public class TransactionIdentityBuilder {

    private static final TransactionIdentityBuilder instance = new TransactionIdentityBuilder();

    public static TransactionIdentityBuilder defaultBuilder() {
        return instance;
    }

    /**
     * 每次调用生成新的订单ID：纳秒时间加三位随机数，十进制文本。
     */
    public String build() {
        // The suffix is zero-padded to three digits: nano time 123 and random 7 give 123007.
        return DateUtils.unixNano() + String.format("%03d", ThreadLocalRandom.current().nextInt(1000));
    }
}
