package org.brivobex.data.consumer.exceptions;

import org.brivobex.core.BizStatus;

/**
 * Query errors use codes from 10000 upward, and configuration errors use 90000. Each code carries
 * its own message.
 */
public final class BizStatusCode {
    public final static StatusCode errorInner = new StatusCode(10000, "内部异常！");
    public final static StatusCode notFoundTransaction = new StatusCode(10001, "指定的交易不存在!");
    public final static StatusCode failToPublishTransaction = new StatusCode(10002, "交易订单发布失败!");
    public final static StatusCode notFoundDataContract = new StatusCode(10003, "指定的合约不存在!");
    public final static StatusCode notFoundDataProducer = new StatusCode(10004, "数据供应方不存在!");
    public final static StatusCode unSupportedQueryingType = new StatusCode(10005, "不支持指定的查询方式!");
    public final static StatusCode unavailableBlockChainSynchronize = new StatusCode(10006, "区块链数据同步器不可用!");
    public final static StatusCode unSupportedTradeMode = new StatusCode(10007, "交易模型不支持!");
    public final static StatusCode unavailableMultiCalcResult = new StatusCode(10008, "多方计算结果不可用！");
    public final static StatusCode unsupportedDataObjectFormula = new StatusCode(10009, "数据对象计算公式不支持！");
    public final static StatusCode errorDataObjectFormat = new StatusCode(10010, "数据对象转换失败，格式错误！");
    public final static StatusCode unsupportedMultiCalcResultResolver = new StatusCode(10011, "多方计算参数不支持！");
    public final static StatusCode invalidCreditConsumer = new StatusCode(10012, "无效的需求方账号");
    public final static StatusCode unavailableProperties = new StatusCode(90000,"属性配置不可用！");
    /**
     * The constructor is private, so the constants above are the only status codes.
     */
    public static final class StatusCode extends BizStatus {

        private StatusCode(int code, String msg) {
            super(code, msg);
        }
    }
}
