package org.brivobex.core.credit;

import lombok.Data;

/**
 * One anonymous result entry: hit flag, matched keys, content, sender and timestamp.
 */
@Data
public class CreditProofAnonymousVerifyContentObject {

    private boolean hit;

    private String[] hitKeys;

    private String content;

    private String from;

    private long timestamp;
}
