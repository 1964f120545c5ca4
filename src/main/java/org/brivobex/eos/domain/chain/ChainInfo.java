package org.brivobex.eos.domain.chain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * get_info 的应答中读取的部分：链 ID 与头块，交易以头块为参考块。
 */
@Data
public class ChainInfo {

    /**
     * 64 hex characters.
     */
    @JsonProperty("chain_id")
    private String chainId;

    @JsonProperty("head_block_num")
    private long headBlockNum;

    /**
     * 64 hex characters; bytes 8 to 11 give the reference block prefix.
     */
    @JsonProperty("head_block_id")
    private String headBlockId;
}
