/*
 * Holds the key list of a permission's required_auth object.
 */
package org.brivobex.eos.domain.account;

import java.util.List;

import lombok.Data;

/**
 * 权限所需的授权：其中的公钥。
 */
@Data
public class RequiredAuth {

    private List<EosKey> keys;
}
