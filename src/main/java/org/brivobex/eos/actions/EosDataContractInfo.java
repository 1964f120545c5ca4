/*
 * Holds the basic data of one contract row read from an EOS table map. The constructor copies id,
 * name and three model JSON strings, converts type to a short and builds the trade models from
 * billing_configs. That value may be an Object array or a Collection, and each Map element becomes
 * an EosTradeModel built from its mode and size. The object does not change after construction,
 * and EosDataContract reads it through its getters.
 */
package org.brivobex.eos.actions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.brivobex.core.contract.TradeModel;

/**
 * EOS数据合约基本信息
 *
 */
public final class EosDataContractInfo {

    private static final String propertyId = "pkey";

    private static final String propertyName = "contract_name";

    private static final String propertyTradeModel = "billing_configs";

    private static final String propertyAnonymousModel = "hidden";

    private static final String propertyCalculationModel = "model";

    private static final String propertyMultipartyModel = "multi_party_computation";

    private static final String propertyType = "type";

    private static final String fieldTradeMode = "mode";

    private static final String fieldTradeQuantity = "size";

    private static final TradeModel[] emptyTradeModels = new TradeModel[0];

    private final String id;

    private final String name;

    private final TradeModel[] tradeModels;

    private final String anonymousModel;

    private final String calculationModel;

    private final String multipartyModel;

    private final short type;

    /**
     * String properties must be String or absent; any other type throws ClassCastException.
     */
    EosDataContractInfo(Map map) {
        id = (String) map.get(propertyId);
        name = (String) map.get(propertyName);
        anonymousModel = (String) map.get(propertyAnonymousModel);
        calculationModel = (String) map.get(propertyCalculationModel);
        multipartyModel = (String) map.get(propertyMultipartyModel);
        // type must be a Number; if it is missing this throws NullPointerException. A long 3
        // becomes short 3, and values beyond the short range keep only their low 16 bits.
        type = ((Number) map.get(propertyType)).shortValue();
        tradeModels = resolveTradeModes(map);
    }

    private TradeModel[] resolveTradeModes(Map map) {

        Object models = map.get(propertyTradeModel);

        // A missing billing_configs gives the shared empty array, not null.
        if (Objects.isNull(models)) {
            return emptyTradeModels;
        }

        Stream<Object> stream = resolveTradeModeStream(models);

        if (Objects.isNull(stream)) {
            return emptyTradeModels;
        }

        // Elements that are not Maps, null included, are skipped without error. For example,
        // [{mode:1,size:10}, "x"] yields one model.
        return stream
                .filter(e -> e instanceof Map)
                .map(e -> (Map) e)
                .map(this::newInstance)
                .filter(Objects::nonNull)
                .toArray(TradeModel[]::new);
    }

    private Stream<Object> resolveTradeModeStream(Object models) {
        // Any other type, such as a single Map, gives null and then the empty array.
        if (models.getClass().isArray()) {
            return Arrays.stream((Object[]) models);
        }

        if (models instanceof Collection) {
            return ((Collection) models).stream();
        }

        return null;
    }

    private TradeModel newInstance(Map map) {
        if (Objects.isNull(map)) {
            return null;
        }

        // Both mode and size are required Numbers; mode keeps only its low 8 bits and size is
        // converted with intValue.
        byte mode = ((Number) map.get(fieldTradeMode)).byteValue();

        int quantity = ((Number) map.get(fieldTradeQuantity)).intValue();

        return new EosTradeModel(mode, quantity);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public TradeModel[] getTradeModels() {
        return tradeModels;
    }

    public String getAnonymousModel() {
        return anonymousModel;
    }

    public String getCalculationModel() {
        return calculationModel;
    }

    public String getMultipartyModel() {
        return multipartyModel;
    }

    public short getType() {
        return type;
    }
}
