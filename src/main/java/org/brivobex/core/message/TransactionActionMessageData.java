package org.brivobex.core.message;

/**
 * 交易动作消息：上传至消息服务的链上交易动作。
 */
public interface TransactionActionMessageData {

    /**
     * @return 动作类型
     */
    short getActionType();

    /**
     * @return 交易订单id
     */
    String getTransactionId();

    /**
     * @return 合约id
     */
    String getContractId();

    /**
     * @return 消息时间戳
     */
    long getTimestamp();
}
