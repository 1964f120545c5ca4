/*
 * Wraps one public key string; Lombok generates its accessors.
 */
package org.brivobex.eos.domain.account;

import lombok.Data;

/**
 * 授权公钥，"EOS..." 格式。
 */
@Data
public class EosKey {

    private String key;
}
