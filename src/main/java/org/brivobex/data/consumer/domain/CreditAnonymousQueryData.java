/*
 * Lombok data holder pairing one query's result fields with an array of proof entries.
 */
package org.brivobex.data.consumer.domain;

import lombok.Data;

@Data
public class CreditAnonymousQueryData {
    private Long anonymousFactor;
    private CreditAnonymousQueryDataProof[] proofs;
    private Long returningTimestamp;
    private String reportSummary;
    private String requestedProof;
}
