/*
 * Holds shared integer flags for true and false, and the fixed error message texts used when
 * consumer-side querying fails. The private constructor keeps it from being instantiated.
 */
package org.brivobex.data.consumer;

public final class BizConstants {

    private BizConstants() {
    }

    /**
     * Integer encodings of true and false: 1 and 0.
     */
    public static final int bool_true = 1;
    public static final int bool_false = 0;

    // =====  exception messages  =====
    public static final String msgUnavailableBlockChainSynchronize = "区块链数据同步器不可用!";
    /**
     * Callers see these texts unchanged in exception messages, so editing one changes what users
     * read.
     */
    public static final String msgNotFoundTransaction = "指定的交易不存在!";
    public static final String msgFailToPublishTransaction = "交易订单发布失败!";
    public static final String msgNotFoundDataContract = "指定的合约不存在!";
    public static final String msgNotFoundDataProducer = "数据供应方不存在!";
    public static final String msgUnSupportedQueryingType = "不支持指定的查询方式!";
    public static final String msgUnavailableProperties = "属性配置不可用！";
    public static final String msgRequiredContractId = "合约 id 不存在！";
    public static final String msgRequiredDataProducer = "没有指明有效的数据生产者！";
    public static final String msgErrorInner = "内部异常！";
    public static final String msgUnavailableMultiCalcResult = "多方计算结果不可用！";
    public static final String msgUnsupportedDataObjectFormula = "数据对象计算公式不支持！";
    public static final String msgErrorDataObjectFormat = "数据对象转换失败，格式错误！";
    public static final String msgUnsupportedMultiCalcResultResolver = "多方计算参数不支持！";
    public static final String msgInvalidCreditConsumer= "无效的需求方账号";
}
