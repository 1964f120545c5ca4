/*
 * Pairs a permission name with its required authorization, read from perm_name and required_auth.
 */
package org.brivobex.eos.domain.account;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 账号权限，如 owner、active。
 */
@Data
public class Permission {

    @JsonProperty("perm_name")
    private String permName;

    @JsonProperty("required_auth")
    private RequiredAuth requiredAuths;
}
