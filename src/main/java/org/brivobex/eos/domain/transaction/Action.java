package org.brivobex.eos.domain.transaction;

import java.util.List;

import lombok.Data;

/**
 * 合约动作。
 * The client fills data with the hex of the parameters packed by the node (abi_json_to_bin).
 */
@Data
public class Action {

    /**
     * 合约账号，如 ud.contract。
     */
    private String account;

    /**
     * 动作名称，如 publishorder。
     */
    private String name;

    private List<Authorizer> authorization;

    /**
     * 打包后的参数，十六进制。
     */
    private String data;
}
