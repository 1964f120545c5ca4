package org.brivobex.eos.domain.transaction;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 已签名交易，其 JSON 即 push_transaction 的请求体：
 * {signatures, compression: "none", packed_context_free_data: "", packed_trx: hex}.
 */
@Data
public class SignedTransaction {

    /**
     * "SIG_K1_..." texts.
     */
    private List<String> signatures;

    private String compression = "none";

    @JsonProperty("packed_context_free_data")
    private String packedContextFreeData = "";

    /**
     * 打包后的交易，十六进制。
     */
    @JsonProperty("packed_trx")
    private String packedTrx;
}
