/*
 * Mutable holder for one blacklist record's fields, with no logic of its own; Lombok's @Data
 * generates the getters, setters, equals, hashCode and toString that other code uses to fill and
 * read it.
 */
package org.brivobex.data.consumer.domain;

import lombok.Data;

/**
 * 保存黑名单数据的类
 *
 */
@Data
public class BlacklistParam {
    private String name;
    private String mobile;
    private String idno;
    private String overdueData;
    private Long timeStamp;
    private Long randomCode;
    private String hitTwoHash;
    private String hitTwoRandomHash;
    private String hitThreeHash;
    private String hitThreeRandomHash;
    private String privacyHash;
    private String signHash;
    private String account;
    private String trxId;
    private Long blockNum;
    private Long syncTime;
    private Integer syncStatus;
}
