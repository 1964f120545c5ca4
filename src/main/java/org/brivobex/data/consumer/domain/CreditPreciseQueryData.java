/*
 * Precise query rows from a provider, plus that provider's signature text.
 */
package org.brivobex.data.consumer.domain;

import lombok.Data;

/**
 * 数据提供方签名的精确查询结果。
 */
@Data
public class CreditPreciseQueryData {
    private BlacklistParam[] accurateDatas;
    private String signature;
}
