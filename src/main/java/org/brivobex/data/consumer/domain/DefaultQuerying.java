/*
 * Answers a normal query by combining what the producers returned, or, when the contract enables
 * multiparty calculation, by running every contract formula over those results. Query parameters
 * come from the protocol, and every producer is called on the fixed path "/query". In the plain
 * path, doneQuery drops null results and flattens the rest into one array, but only when each of
 * them is a collection or an array; otherwise it returns the results unmerged. In the multiparty
 * path, MultiContext and MultiInput adapt the query context and each invoker to the types the
 * resolver takes.
 */
package org.brivobex.data.consumer.domain;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.contract.MultipartyFormula;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.data.consumer.data.BlockChainDataSynchronize;
import org.brivobex.data.consumer.multi.MultiCalcException;
import org.brivobex.data.consumer.multi.MultiCalcFormula;
import org.brivobex.data.consumer.multi.MultiCalcInput;
import org.brivobex.data.consumer.multi.MultiCalcResolver;
import org.brivobex.data.consumer.multi.MultiCalcResolverFactory;
import org.brivobex.data.consumer.multi.MultiCalculationContext;
import org.brivobex.eos.utils.SignatureUtil;

public class DefaultQuerying extends AbstractQuerying<Object, Object> implements Querying<Object> {

    /**
     * Tags returned by resolveDataType; mergeData uses them to decide whether it can flatten, and
     * resolveDataStream uses them to choose how.
     */
    private final static byte typeNone = 0x00;
    private final static byte typeCollection = 0x01;
    private final static byte typeArray = 0x02;

    /**
     * Returned by resolveProducerApi whatever the producer or context is.
     */
    private final static String producerQueryRouter = "/query";

    public DefaultQuerying() {
    }

    private static final class Result extends AbstractQuerying.QueryResult<Object> {
    }

    /**
     * 统一数据查询。
     */
    @Override
    protected Object resolveQueryParameter(Transaction transaction, DataContract contract, QueryContext queryContext) {
        // A null map is replaced by an empty HashMap, so the result is never null. A non-null map
        // is the protocol's own instance, not a copy.
        Map<String, Object> p = queryContext.getProtocol().getQueryParameters();
        if (Objects.isNull(p)) {
            p = new HashMap<>();
        }
        return p;
    }

    @Override
    protected Class<? extends QueryResult> getQueryResultType() {
        // Result adds no members to QueryResult.
        return Result.class;
    }

    @Override
    protected Object parseResult(Object data, Invoker<Object, Object> invoker, Transaction transaction, DataContract contract, QueryContext queryContext) {
        return super.parseResult(data, invoker, transaction, contract, queryContext);
    }

    @Override
    protected Object doneQuery(Invoker<Object, Object>[] invokers, DataContract contract, QueryContext queryContext) {

        // 是否多方计算
        if (contract.getMultipartyModel().isEnable()) {
            // Here the result is a map keyed by formula output name. Null invoker results are not
            // filtered out on this path.
            return resolveMultipart(invokers, contract, queryContext);
        } else {
            // Null results are dropped first, so the merge never sees null. For example, results
            // [a,b], null and [c] leave two lists to merge.
            Object[] arr = Arrays.stream(invokers)
                    .map(Invoker::getResult)
                    .filter(Objects::nonNull)
                    .toArray();

            return this.mergeData(arr);
        }
    }

    /**
     * 合并数据。数据应该属于同一类型，可以作为集合或数组进行合并
     */
    private Object mergeData(Object[] set) {
        // A single element that is neither a Collection nor an array stops the flattening. For
        // example, [List(a,b), Object[]{c}] gives {a,b,c}, but [List(a), "x"] comes back as the
        // unflattened input array. An empty input gives an empty array.
        if (Arrays.stream(set)
                .map(this::resolveDataType)
                .anyMatch(t -> typeNone == t)) {
            // 不支持，直接返回。
            return set;
        }

        return Arrays.stream(set)
                .flatMap(this::resolveDataStream)
                .toArray();
    }

    /**
     * Only reached once mergeData has found every element to be a collection or an array, so
     * anything that is not a Collection is treated as Object[].
     */
    private Stream<Object> resolveDataStream(Object set) {
        byte type = resolveDataType(set);
        if (type == typeCollection) {
            return ((Collection) set).stream();
        } else {
            return Arrays.stream((Object[]) set);
        }
    }

    /**
     * Collection is tested before isArray. A null argument would fail on getClass, which is why
     * doneQuery filters out nulls.
     */
    private byte resolveDataType(Object dataObj) {
        if (dataObj instanceof Collection) {
            return typeCollection;
        } else if (dataObj.getClass().isArray()) {
            return typeArray;
        } else {
            return typeNone;
        }
    }

    /**
     * One context and one resolver are shared by every formula, and each formula sees the same
     * list of inputs. Formulas that share an output name overwrite each other, and the last one
     * wins.
     */
    protected Map<String, Object> resolveMultipart(Invoker<Object, Object>[] invokers, DataContract contract, QueryContext queryContext) {
        MultiCalculationContext multiContext = new MultiContext(queryContext);
        // The resolver is chosen from the contract together with the query context.
        MultiCalcResolver resolver = MultiCalcResolverFactory.defaultFactory()
                .getResolver(contract, queryContext);

        // Each invoker becomes a MultiInput that holds its producer and its result cast to Map.
        List<MultiCalcInput> inputs = Arrays.stream(invokers)
                .map(invoker -> new MultiInput(invoker)).collect(Collectors.toList());

        Map<String, Object> results = new HashMap<>();
        Arrays.stream(contract.getMultipartyModel().getFormulas())
                .forEach(f -> results.put(f.getOutputName(), resolver.resolve(inputs, resolveFormula(f), multiContext)));

        return results;
    }

    /**
     * Each getter reads the contract formula at call time and does not copy its values.
     */
    private MultiCalcFormula resolveFormula(final MultipartyFormula formula) {
        return new MultiCalcFormula() {
            @Override
            public String getOutputName() {
                return formula.getOutputName();
            }

            @Override
            public String getExpr() {
                return formula.getExpr();
            }

            @Override
            public String getInputName() {
                return formula.getInputName();
            }

            @Override
            public String getInputType() {
                return formula.getInputType();
            }
        };
    }

    @Override
    protected String resolveProducerApi(DataProducer producer, QueryContext context) {
        return producerQueryRouter;
    }

    @Override
    protected byte getQueryingType() {
        // Registered under the same code in QueryingFactory.
        return QueryingType.typeNormal;
    }

    /**
     * The account and its public key are read once, when the context is built. The key is looked
     * up in the default synchroniser's data context by account name.
     */
    private final class MultiContext implements MultiCalculationContext {

        private final QueryContext context;
        private final String account;
        private final String publicKey;

        MultiContext(QueryContext context) {
            this.context = context;
            this.account = context.getProtocol().getAccountName();
            this.publicKey = BlockChainDataSynchronize.defaultSynchronize()
                    .getDataContext()
                    .getPublicKey(this.account);
        }

        @Override
        public String getQueryId() {
            return this.context.getQueryId();
        }

        @Override
        public String getContractId() {
            return this.context.getProtocol().getContractId();
        }

        @Override
        public String getAccount() {
            return this.account;
        }

        @Override
        public String getPublicKey() {
            return this.publicKey;
        }

        @Override
        public String signature(String plaintext) {
            try {
                // Signs with the protocol's account private key in the query charset. Any failure
                // is rethrown wrapped in a MultiCalcException.
                return SignatureUtil.sign(this.context.getProtocol().getAccountPrivateKey(), this.context.getCharset(), plaintext);
            } catch (Exception cause) {
                throw new MultiCalcException(cause);
            }
        }

        @Override
        public boolean verify(String plaintext, String sign, String publicKey) {
            try {
                // SignatureUtil.verify takes its arguments in the order public key, plaintext,
                // signature, charset, which differs from the order of this method's parameters.
                return SignatureUtil.verify(publicKey, plaintext, sign, this.context.getCharset());
            } catch (Exception cause) {
                throw new MultiCalcException(cause);
            }
        }

        @Override
        public <S> S newRpcService(DataProducer producer, Class<S> serviceInterface) {
            // Services come from the protocol's RPC factory, bound to the given producer.
            return this.context.getProtocol().getRpcServiceFactory().newInstance(serviceInterface, producer);
        }
    }

    private final class MultiInput implements MultiCalcInput {
        private final DataProducer producer;

        private final Map data;

        MultiInput(AbstractQuerying.Invoker invoker) {
            this.producer = invoker.getProducer();
            // The cast happens here, so a result that is not a Map fails with a ClassCastException
            // as soon as the input is built.
            this.data = (Map) invoker.getResult();
        }

        @Override
        public DataProducer getProducer() {
            return this.producer;
        }

        @Override
        public Map<String, Object> getData() {
            return this.data;
        }
    }
}
