package org.brivobex.eos.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.brivobex.core.BizConstant;
import org.brivobex.core.contract.AnonymousModel;
import org.brivobex.core.contract.CalculationModel;
import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.contract.DataStructure;
import org.brivobex.core.contract.MultipartyFormula;
import org.brivobex.core.contract.MultipartyModel;
import org.brivobex.core.contract.StorageModel;
import org.brivobex.core.contract.TradeModel;
import org.brivobex.core.contract.extra.DataContractExt;
import org.brivobex.utils.JsonUtils;
import org.brivobex.utils.StringUtils;

/**
 * Presents one EOS data contract as a DataContract by combining its row info, the producers
 * already resolved and structures built on demand. The constructor parses three JSON strings from
 * EosDataContractInfo into the Anonymous, Calculation and Multiparty models. When a string is
 * null, empty or whitespace it uses a shared static default instead. It then calls the extension
 * supplier and passes the calculation model's dataDirectory to structureFunc, which builds the
 * structures. The getters return these fields or delegate to info, and the storage model is a
 * lambda that returns false. Contracts without model JSON share the same default objects,
 * including the formulas that Multiparty caches.
 */
public final class EosDataContract implements DataContract {

    private static final class Anonymous implements AnonymousModel {

        private static final String tableIdCard = "idno";

        private static final String tableTel = "mobile";

        private static final String tableNone = "unknown";

        /**
         * Filled from JSON by field name. getTable maps 0 to mobile, 1 to idno and any other value
         * to unknown; the default of 1 gives idno.
         */
        public int concealType = 1;

        public int providerConfusionBytes = 10;

        public int maxProviderCount = 50;

        @Override
        public String getField() {
            // The field name is null whatever the JSON holds.
            return null;
        }

        @Override
        public String getTable() {
            if (0 == concealType) {
                return tableTel;
            }
            if (1 == concealType) {
                return tableIdCard;
            }

            return tableNone;
        }

        @Override
        public int getObfuscateSize() {
            return providerConfusionBytes;
        }

        @Override
        public int getObfuscateCount() {
            return maxProviderCount;
        }
    }

    private static final class Calculation implements CalculationModel {

        /**
         * getCalcType returns 1 when this is true and 0 otherwise, so the default is type 0.
         */
        public boolean customModel = false;

        public String modelJarUrl = null;

        public String modelJarHash = null;

        /**
         * The default empty array reaches structureFunc when the contract has no model JSON.
         */
        public int[] dataDirectory = BizConstant.emptyInt;

        @Override
        public boolean isEnable() {
            // Enabled no matter what the JSON says, unlike Multiparty, which follows its need
            // flag.
            return true;
        }

        @Override
        public short getCalcType() {
            if (customModel) {
                return 1;
            }

            return 0;
        }

        @Override
        public String getResourceSha1() {
            return modelJarHash;
        }

        @Override
        public String getResourceUrl() {
            return modelJarUrl;
        }

        @Override
        public int[] getDataSets() {
            return dataDirectory;
        }
    }

    private static final class Multiparty implements MultipartyModel {

        public boolean need = false;

        /**
         * Returned as the minimum number of parties; the default is 2.
         */
        public int partyCount = 2;

        public FormulaInput[] params = new FormulaInput[0];

        public FormulaOutput[] results = new FormulaOutput[0];

        /**
         * Not set from the public fields; getFormulas builds it the first time it is called.
         */
        private Formula[] formulas;

        @Override
        public boolean isEnable() {
            return need;
        }

        @Override
        public int getMinParties() {
            return partyCount;
        }

        @Override
        public MultipartyFormula[] getFormulas() {
            // Pairs each output with the first input of the same name. For example, params [a, b]
            // and results [b, c] give a single Formula b→b, because c has no matching input and is
            // skipped.
            if (Objects.isNull(formulas)) {
                List<Formula> col = new ArrayList<>();

                for (FormulaOutput o : results) {
                    FormulaInput in = Arrays
                            .stream(params)
                            .filter(p -> o.name.equals(p.name))
                            .findFirst()
                            .orElse(null);

                    if (Objects.nonNull(in)) {
                        col.add(new Formula(in, o));
                    }
                }
                // Once cached, the array is returned as is; later changes to params or results are
                // not reflected.
                formulas = col.toArray(new Formula[0]);
            }

            return formulas;
        }
    }

    /**
     * Joins the output's name and expression with the input's name and type.
     */
    private static final class Formula implements MultipartyFormula {

        private final FormulaInput input;

        private final FormulaOutput output;

        Formula(FormulaInput input, FormulaOutput output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public String getOutputName() {
            return output.name;
        }

        @Override
        public String getExpr() {
            return output.expression;
        }

        @Override
        public String getInputName() {
            return input.name;
        }

        @Override
        public String getInputType() {
            return input.type;
        }
    }

    private static final class FormulaInput {

        public String name;

        public String type;

        public boolean need;
    }

    private static final class FormulaOutput {

        public String expression;

        public String type;

        public String name;
    }

    /**
     * Shared by every contract; storage is always reported as disabled.
     */
    private static final StorageModel defaultStoreModel = () -> false;

    /**
     * These defaults are shared by all contracts, so any change to one is seen by every contract
     * that uses it.
     */
    private static final Anonymous defaultAnonymousModel = new Anonymous();

    private static final Calculation defaultCalculationModel = new Calculation();

    private static final Multiparty defaultMultipartyModel = new Multiparty();

    private final String code;

    private final EosDataContractInfo info;

    private final DataProducer[] producers;

    private final Anonymous anonymous;

    private final Calculation calculation;

    private final Multiparty multiparty;

    private final DataStructure[] structures;

    private final DataContractExt extra;

    /**
     * The models are resolved first because structureFunc needs calculation.dataDirectory. JSON
     * parse errors propagate as the declared Exception.
     */
    public EosDataContract(String code,
                           EosDataContractInfo info,
                           DataProducer[] producers,
                           Supplier<DataContractExt> extSupplier,
                           Function<int[], DataStructure[]> structureFunc) throws Exception {
        this.code = code;
        this.info = info;
        this.producers = producers;

        anonymous = resolveObject(info.getAnonymousModel(),
                Anonymous.class,
                defaultAnonymousModel);

        calculation = resolveObject(info.getCalculationModel(),
                Calculation.class,
                defaultCalculationModel);

        multiparty = resolveObject(info.getMultipartyModel(),
                Multiparty.class,
                defaultMultipartyModel);

        extra = extSupplier.get();

        // For example, dataDirectory [3, 7] calls structureFunc with [3, 7]; the default gives an
        // empty array.
        structures = structureFunc.apply(calculation.dataDirectory);
    }

    private <T> T resolveObject(String jsonContent, Class<? extends T> tClass, T defaultValue) throws Exception {
        // A null, empty or whitespace-only string selects the shared default and is not parsed.
        if (StringUtils.isNullOrEmpty(jsonContent) || StringUtils.isNullOrWhitespace(jsonContent)) {
            return defaultValue;
        }

        // Produces a new tClass instance from the JSON, so only the defaults are shared between
        // contracts.
        return JsonUtils.toObject(jsonContent, tClass);
    }

    @Override
    public String getId() {
        return info.getId();
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return info.getName();
    }

    @Override
    public short getType() {
        return info.getType();
    }

    @Override
    public DataStructure[] getStructures() {
        return structures;
    }

    @Override
    public TradeModel[] getTradeModels() {
        return info.getTradeModels();
    }

    @Override
    public DataProducer[] getProducers() {
        return producers;
    }

    @Override
    public CalculationModel getCalculationModel() {
        return calculation;
    }

    @Override
    public MultipartyModel getMultipartyModel() {
        return multiparty;
    }

    @Override
    public AnonymousModel getAnonymousModel() {
        return anonymous;
    }

    @Override
    public StorageModel getStorageModel() {
        return defaultStoreModel;
    }

    @Override
    public DataContractExt getExtra() {
        return extra;
    }
}
