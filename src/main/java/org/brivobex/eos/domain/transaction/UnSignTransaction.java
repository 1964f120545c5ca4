package org.brivobex.eos.domain.transaction;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 未签名交易。
 * The reference block and the chain id come from the node's get_info; the chain id is part of
 * what is signed. The expiration is kept in whole seconds when packed.
 */
@Data
public class UnSignTransaction {

    private String chainId;

    private Date expiration;

    /**
     * head_block_num & 0xFFFF.
     */
    private int refBlockNum;

    /**
     * Little-endian uint32 of bytes 8 to 11 of head_block_id.
     */
    private long refBlockPrefix;

    private List<Action> actions;
}
