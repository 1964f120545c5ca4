/*
 * Read-only view of a whole data contract: id, code, name and type, its data structures, trade
 * models and producers, the calculation, multiparty, anonymous and storage models, and extension
 * data.
 */
package org.brivobex.core.contract;

import org.brivobex.core.contract.extra.DataContractExt;

/**
 * 数据合约。
 */
public interface DataContract {

    /**
     * 合约ID。
     */
    String getId();

    /**
     * 合约代码（链上账户）。
     */
    String getCode();

    String getName();

    /**
     * 合约类型，见 QueryingType。
     */
    short getType();

    DataStructure[] getStructures();

    TradeModel[] getTradeModels();

    DataProducer[] getProducers();

    CalculationModel getCalculationModel();

    MultipartyModel getMultipartyModel();

    AnonymousModel getAnonymousModel();

    StorageModel getStorageModel();

    /**
     * 合约扩展数据。
     */
    DataContractExt getExtra();
}
