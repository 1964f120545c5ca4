/*
 * A provider's anonymous query result paired with that provider's signature text.
 */
package org.brivobex.data.consumer.domain;

import lombok.Data;

/**
 * 数据提供方签名的匿名查询结果。
 */
@Data
public class CreditAnonymousSignedQueryData {
    private CreditAnonymousQueryData creditProof;
    private String signature;
}
