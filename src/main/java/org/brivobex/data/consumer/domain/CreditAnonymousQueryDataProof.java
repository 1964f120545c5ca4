/*
 * Lombok data holder for one entry of CreditAnonymousQueryData's proofs array.
 */
package org.brivobex.data.consumer.domain;

import lombok.Data;

@Data
public class CreditAnonymousQueryDataProof {
    private String staticProof;
    private Long staticFactor;
    private String dynamicProof;
    private String token;
    private Long uploadedTimestamp;
}
