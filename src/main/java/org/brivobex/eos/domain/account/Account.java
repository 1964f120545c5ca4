/*
 * Holds the account name and permission list bound by Jackson from a get_account reply.
 */
package org.brivobex.eos.domain.account;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * EOS账号，即 get_account 的应答中读取的部分。
 */
@Data
public class Account {

    @JsonProperty("account_name")
    private String accountName;

    private List<Permission> permissions;
}
