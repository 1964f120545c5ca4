/*
 * Both fields are packed as 64-bit EOS names when a transaction is serialized.
 */
package org.brivobex.eos.domain.transaction;

import lombok.Data;

/**
 * 动作授权者：账号与权限，如 alice@active。
 */
@Data
public class Authorizer {

    private String actor;

    private String permission;
}
