/*
 * Runs an anonymous credit-proof query against a contract's data producers, then an optional
 * precise query to the producers that matched. resolveQueryParameter hashes the queried name and
 * ID number, hides the result among decoy keys, signs it, and stores the signed parameter in a
 * field. The base query flow then sends each producer's response through parseResult, which
 * recomputes the dynamic proof and records any matching entry together with its chain proof.
 * doneQuery reads the stored parameter, so resolveQueryParameter has to have run on the same
 * instance first. doneQuery verifies each successful producer, then builds, signs and uploads an
 * anonymous batch report. When the protocol asks to continue, it posts precise queries, checks
 * their signatures and uploads a second report.
 */
package org.brivobex.data.consumer.domain;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.credit.BlockChainCreditProof;
import org.brivobex.core.credit.BlockChainCreditProofObject;
import org.brivobex.core.credit.CreditProofAnonymousConsumerReportContent;
import org.brivobex.core.credit.CreditProofAnonymousProviderReportContent;
import org.brivobex.core.credit.CreditProofAnonymousReportForChain;
import org.brivobex.core.credit.CreditProofAnonymousVerifyBatchReportObject;
import org.brivobex.core.credit.CreditProofAnonymousVerifyContentObject;
import org.brivobex.core.credit.CreditProofAnonymousVerifyService;
import org.brivobex.core.credit.CreditProofService;
import org.brivobex.core.credit.CreditProofSimpleVerifyBatchReportObject;
import org.brivobex.core.credit.CreditProofSimpleVerifyContentObject;
import org.brivobex.core.credit.CreditProofSimpleVerifyService;
import org.brivobex.core.credit.DetailedAnonymousProofInfoForChain;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.data.consumer.BizConstants;
import org.brivobex.data.consumer.DataQueryProtocol;
import org.brivobex.data.consumer.rpc.ConsumerRpcServiceFactory;
import org.brivobex.eos.domain.transaction.Action;
import org.brivobex.eos.domain.transaction.Authorizer;
import org.brivobex.eos.domain.transaction.SignedTransaction;
import org.brivobex.eos.domain.transaction.UnSignTransaction;
import org.brivobex.eos.rpc.DefaultEosClient;
import org.brivobex.eos.rpc.EosClient;
import org.brivobex.eos.rpc.api.EosApiImpl;
import org.brivobex.eos.utils.SignatureUtil;
import org.brivobex.utils.DateUtils;
import org.brivobex.utils.DigestUtils;
import org.brivobex.utils.JsonUtils;
import org.brivobex.utils.ProduceHashUtil;
import org.brivobex.utils.StringUtils;
import org.brivobex.utils.UrlUtils;
import org.brivobex.utils.http.HttpClient;

/**
 * Credit proof 匿名查询
 */
public class CreditQuerying extends AbstractQuerying<CreditDataProducer, CreditDataProducer[]> implements Querying<CreditDataProducer[]> {

    /**
     * Signed anonymous parameter built by resolveQueryParameter. doneQuery and the per-producer
     * report builder read its requestedProof from here, so it stays null until that method has run
     * on this instance.
     */
    private SignedAnonymousQueryParam anonymousQueryParam;

    /**
     * Path sent to every producer in the anonymous step; resolveProducerApi returns it unchanged.
     */
    private static final String creditAnonymousQueryRouter = "/creditproof/anonymous/query";

    /**
     * Suffix appended to a matched producer's own service URI for the precise step; see
     * ensurePreciseProducerApi.
     */
    private static final String creditPreciseQueryRouter = "/creditproof/query";

    /**
     * Result type given to the base class through getQueryResultType. doneQuery also uses it to
     * parse each precise response; it adds nothing to QueryResult.
     */
    private static final class ResultData extends QueryResult {

    }

    @Override
    protected Object resolveQueryParameter(Transaction transaction, DataContract contract, QueryContext context) {
        // Hashing throws checked exceptions, which are rethrown unchecked because the overriding
        // method declares none.
        String twoHash = null;
        try {
            twoHash = ProduceHashUtil.twoHash(context.getProtocol().getCreditQueryName(), context.getProtocol().getCreditQueryIdNumber());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The real key is copied to index 0 and keeps that position, so producers get it in the
        // same array as the decoys, with nothing else marking it.
        String[] obfuscatedKeys = this.obfuscate(new String[]{twoHash},
                contract.getAnonymousModel().getObfuscateCount(),
                contract.getAnonymousModel().getObfuscateSize());

        AnonymousQueryParam param = new AnonymousQueryParam();
        param.setParameters(obfuscatedKeys);

        SignedAnonymousQueryParam signedParam;
        try {
            // The factor travels in clear next to the proof derived from it; appending "" turns
            // the numeric factor into the string that randomHash takes.
            param.setRequestedProof(ProduceHashUtil.randomHash(twoHash, context.getProtocol().getCreditRequestedRandom() + ""));
            param.setRequestedFactor(context.getProtocol().getCreditRequestedRandom());
            // The signature covers exactly this JSON text, so a field set on param after this
            // point would not be signed.
            String paramJson = JsonUtils.toString(param);
            signedParam = new SignedAnonymousQueryParam(param,
                    SignatureUtil.sign(context.getProtocol().getAccountPrivateKey(), paramJson));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Stored so that doneQuery can copy requestedProof into the aggregated summary and into
        // each producer's chain report.
        this.anonymousQueryParam = signedParam;
        return signedParam;
    }

    /**
     * 生成干扰因子
     */
    public String[] obfuscate(String[] anonymousKeys, int obfuscateCount, int obfuscateSize) {
        int originalLength = anonymousKeys.length;
        int totalLength = originalLength + obfuscateCount;
        String[] arr = new String[totalLength];
        System.arraycopy(anonymousKeys, 0, arr, 0, originalLength);
        for (int i = originalLength; i < totalLength; i++) {
            // Each decoy is the decimal text of DateUtils.unixNano(), read afresh on every pass of
            // the loop.
            arr[i] = String.valueOf(DateUtils.unixNano());
        }
        return Arrays.stream(arr).map(key -> key.substring(0, obfuscateSize)).toArray(String[]::new);
    }

    /**
     * Every producer gets the same anonymous path; neither the producer nor the context is
     * consulted.
     */
    @Override
    protected String resolveProducerApi(DataProducer producer, QueryContext context) {
        return creditAnonymousQueryRouter;
    }

    @Override
    protected Class<? extends QueryResult> getQueryResultType() {
        return ResultData.class;
    }

    /**
     * Combines all invoker outcomes. Successful invokers are verified and reported, failed ones
     * get a code -1 entry, and the anonymous report with a signed consreporthd transaction is
     * uploaded. When continuing is requested and some producer verified, a precise round follows
     * with a consreportac upload. Returns null with no invokers, or when nothing succeeded and no
     * transaction id is set.
     */
    @Override
    protected CreditDataProducer[] doneQuery(Invoker<CreditDataProducer, CreditDataProducer[]>[] invokers, DataContract contract, QueryContext context) {
        // With no invokers at all, nothing is reported or uploaded.
        if (invokers.length == 0) {
            return null;
        }

        // respondedProducers becomes responded_accounts and anonymousSummaries becomes
        // hit_summaries. matchedProducers drives the precise step and is also the return value.
        List<String> respondedProducers = new ArrayList<>();
        List<ExpandedSummary> anonymousSummaries = new ArrayList<>();
        List<CreditDataProducer> matchedProducers = new ArrayList<>();
        List<CreditProofAnonymousVerifyContentObject> providerAnonymousReportList = new ArrayList<>();
        List<CreditProofSimpleVerifyContentObject> providerPreciseReportList = new ArrayList<>();
        ConsumerRpcServiceFactory factory = context.getProtocol().getClient().getFactory();

        // Aggregated summary that is sent as a JSON string in the consreporthd action. Its
        // provider list is filled by getCreditProofAnonymousVerifyContentObject for successes and
        // by the failure loop below.
        CreditProofAnonymousConsumerReportContent anonymousSummary = new CreditProofAnonymousConsumerReportContent();
        List<CreditProofAnonymousProviderReportContent> anonymousReports = new ArrayList<>();
        anonymousSummary.setAnonymousProviderReports(anonymousReports);

        // Null slots are dropped before either pass. An invoker counts as successful only with a
        // result and no error, and the failure loop uses the exact complement, so each non-null
        // invoker lands in exactly one of the two.
        List<AbstractQuerying.Invoker<CreditDataProducer, CreditDataProducer[]>> nonErrorInvokers = Arrays.stream(invokers)
                .filter(Objects::nonNull)
                // 没有抛出异常的
                .filter(invoker -> Objects.nonNull(invoker.getResult()) && Objects.isNull(invoker.getError()))
                .collect(Collectors.toList());
        String transactionId = context.getProtocol().getTransactionId();
        // If nothing succeeded but a transaction id exists, the method goes on and still uploads a
        // report made only of failures.
        if(0 == nonErrorInvokers.size() && StringUtils.isNullOrEmpty(transactionId)) return null;
        nonErrorInvokers.forEach(invoker -> {
            CreditDataProducer result = invoker.getResult();

            // The code is set to OK (2) before the report is built, so reportContent records 2 for
            // every successful producer.
            invoker.getResult().setCode(AnonymousQueryCodeEnum.OK.code);

            String matchedKey = result.getMatchedKey();
            // Every successful producer counts as responded, whether it hit or not.
            respondedProducers.add(invoker.getProducer().getAccount());
            // 根据实际查询结果构造匿名报告
            CreditProofAnonymousVerifyContentObject providerAnonymousReport = getCreditProofAnonymousVerifyContentObject(invoker, context, anonymousReports);
            providerAnonymousReportList.add(providerAnonymousReport);

            // 判断是否匿名查询命中
            if (providerAnonymousReport.isHit()) {
                BlockChainCreditProof proof = invoker.getResult().getProof();
                // Each hit summary pairs the producer account with the block number of the chain
                // proof fetched in parseResult and with the matched dynamic key.
                anonymousSummaries.add(new ExpandedSummary(invoker.getProducer().getAccount(), Long.valueOf(proof.getBlockNumber()), matchedKey));
                matchedProducers.add(result);
            }
        });
        // 查询没有成功返回的集合
        Arrays.stream(invokers).filter(Objects::nonNull)
                .filter(invoker -> Objects.isNull(invoker.getResult()) || Objects.nonNull(invoker.getError())).forEach(invoker -> {
            // A failed producer enters only the aggregated summary, with code -1 and its account
            // name. It gets no verify content and is not added to responded_accounts.
            CreditProofAnonymousProviderReportContent errorContent = new CreditProofAnonymousProviderReportContent();
            errorContent.setCode(-1);
            errorContent.setName(invoker.getProducer().getAccount());
            anonymousSummary.getAnonymousProviderReports().add(errorContent);
        });

        // Ties the summary to this request's own proof, read from the parameter stored by
        // resolveQueryParameter.
        anonymousSummary.setRequestedProof(this.anonymousQueryParam.parameters.requestedProof);
        // 构造匿名请求，并上传存证
        CreditProofAnonymousVerifyBatchReportObject anonymousReport = new CreditProofAnonymousVerifyBatchReportObject();
        CreditProofAnonymousVerifyContentObject[] contents =
                providerAnonymousReportList.toArray(new CreditProofAnonymousVerifyContentObject[0]);
        anonymousReport.setContents(contents);
        // bizId and queryId both carry the context's query id here, while the precise report later
        // uses the fixed bizId "100".
        anonymousReport.setFrom(context.getProtocol().getAccountName());
        anonymousReport.setBizId(context.getQueryId());
        anonymousReport.setContractId(contract.getId());
        anonymousReport.setQueryId(context.getQueryId());
        anonymousReport.setTimestamp(System.currentTimeMillis());
        anonymousReport.setTransactionId(transactionId);

        CreditProofAnonymousVerifyService anonymousVerifyService =
                factory.newInstance(CreditProofAnonymousVerifyService.class);

        // 请求匿名查询事务签名对象
        Map<String, Object> actionData = new HashMap<>();
        actionData.put("consumer", context.getProtocol().getAccountName());
        actionData.put("order_id", transactionId);
        // 0 为继续后续查询  1 为匿名查询后结束，当上个参数为0时，下一步需要继续查询精确数据
        Boolean continuePreciseQuery = context.getProtocol().getCreditQueryContinuePriceQuery();
        // ending is the inverse of the continue flag: continuing sends BizConstants.bool_false,
        // and stopping after the anonymous step sends bool_true.
        actionData.put("ending", continuePreciseQuery ? BizConstants.bool_false : BizConstants.bool_true);
        actionData.put("responded_accounts", respondedProducers);
        actionData.put("hit_summaries", anonymousSummaries);
        // The one client built for the contract URI signs both the anonymous and the precise
        // transaction.
        DefaultEosClient eosClient = new DefaultEosClient(new EosApiImpl(context.getProtocol().getContractUri()));
        try {
            // summary is put into the action as a JSON string, not as a nested object.
            actionData.put("summary", JsonUtils.toString(anonymousSummary));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        // The consreporthd action is built and signed with the consumer's key, and the signed
        // transaction is stored in the report as JSON; nothing here sends it on its own.
        SignedTransaction signedTransaction = getSignedTransaction(context, contract.getCode(), "consreporthd", actionData, eosClient);
        try {
            anonymousReport.setActionContext(JsonUtils.toString(signedTransaction));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        // The anonymous report is uploaded before any precise query, so it is already recorded if
        // the precise step throws.
        anonymousVerifyService.upload(anonymousReport);

        // Runs only when the protocol asks to continue and at least one producer passed anonymous
        // verification; otherwise the anonymous report is the only upload.
        if (continuePreciseQuery && matchedProducers.size() > 0) {

            /**
             * 根据匿名查询结果中的 matchedToken 调用具体数据提供方的 /query 接口，如
             *  http://localhost:18120/creditproof/query，以获取到精确的征信报告原文内容签名以及征信证明
             *  内容
             */

            List<String> preciseRespondedAccounts = new ArrayList<>();
            String charset = context.getCharset();
            DataQueryProtocol protocol = context.getProtocol();

            for (CreditDataProducer producer : matchedProducers) {
                try {
                    // Each producer gets only its own matched token, in a one-element tokens
                    // array, signed with the consumer's key in the same way as the anonymous
                    // parameter.
                    PreciseQueryParam preciseQueryParam = new PreciseQueryParam(new String[]{producer.getMatchedToken()});
                    String s = JsonUtils.toString(preciseQueryParam);
                    String preciseParamSignature = SignatureUtil.sign(context.getProtocol().getAccountPrivateKey(), s);
                    SignedPreciseQueryParam signedPreciseQueryParam = new SignedPreciseQueryParam(preciseQueryParam, preciseParamSignature);
                    QueryArgument preciseArg = new QueryArgument(signedPreciseQueryParam,
                            protocol.getCreditTransaction(), contract, context);
                    String param = JsonUtils.toString(preciseArg);

                    String api = ensurePreciseProducerApi(producer);

                    // A new POST without keep-alive for each producer, using the protocol's
                    // timeouts, whose body is the JSON argument encoded in the context charset.
                    String preciseContent = HttpClient.getConfig().setKeepAlive(false)
                            .setReadTimeOut(protocol.getHttpReadTimeoutMilli())
                            .setConnectTimeOut(protocol.getHttpConnectTimeoutMilli())
                            .setCharset(charset)
                            .post().getResponse(api, param.getBytes(charset))
                            .getContent();
                    ResultData preciseQueryResult = JsonUtils.toObject(preciseContent, ResultData.class);
                    // A response that is not OK or carries no data is skipped without a report
                    // entry, but the producer stays in matchedProducers and is still returned.
                    if (preciseQueryResult.isOk() && Objects.nonNull(preciseQueryResult.data)) {
                        CreditPreciseQueryData creditPreciseQueryData =
                                parsePreciseResult(preciseQueryResult);
                        // An empty data map is skipped like an empty response.
                        if (Objects.isNull(creditPreciseQueryData))
                            continue;

                        // Only the first accurate-data entry is kept on the producer, while the
                        // signature below is checked over the JSON of the whole array.
                        BlacklistParam blacklistParam = creditPreciseQueryData.getAccurateDatas()[0];
                        CreditProofSimpleVerifyContentObject providerPreciseReport = new CreditProofSimpleVerifyContentObject();
                        // The precise report reuses the chain proof fetched during parseResult
                        // rather than fetching it again.
                        BlockChainCreditProofObject proofObject = new BlockChainCreditProofObject(producer.getProof());
                        providerPreciseReport.setProof(proofObject);
                        providerPreciseReport.setFrom(producer.getAccount());
                        providerPreciseReport.setTimestamp(System.currentTimeMillis());

                        // A producer whose signature fails gets no blacklistParam and is left out
                        // of the precise report and precise_accounts.
                        boolean preciseVerified = SignatureUtil.verify(producer.getPublicKey(),
                                JsonUtils.toString(creditPreciseQueryData.getAccurateDatas()),
                                creditPreciseQueryData.getSignature()
                        );
                        if (preciseVerified) {
                            producer.setBlacklistParam(blacklistParam);
                            providerPreciseReportList.add(providerPreciseReport);
                            preciseRespondedAccounts.add(producer.getAccount());
                        }
                    }
                } catch (Exception e) {
                    // A failure for any one producer aborts the whole precise step, so no precise
                    // report is uploaded at all.
                    throw new RuntimeException(e);
                }
            }
            /**
             *  根据精确数据构造精确数据请求并保存的请求,其中精确数据的返回内容包含：每个数据请求方返回的数据中的签名
             *  以及征信数据的证明对象，其中包含链上上传
             */
            CreditProofSimpleVerifyContentObject[] preciseContents = providerPreciseReportList.toArray(new CreditProofSimpleVerifyContentObject[providerPreciseReportList.size()]);
            // Built even when no producer verified, in which case contents is empty and
            // precise_accounts is an empty list.
            CreditProofSimpleVerifyBatchReportObject preciseReport = getCreditProofSimpleVerifyBatchReport(preciseContents,
                    context.getProtocol().getAccountName(), "100", contract.getId(),
                    context.getQueryId(), System.currentTimeMillis(), transactionId);
            CreditProofSimpleVerifyService simpleVerifyService = factory.newInstance(CreditProofSimpleVerifyService.class);

            Map<String, Object> preciseActionData = new HashMap<>();
            preciseActionData.put("consumer", context.getProtocol().getAccountName());
            preciseActionData.put("order_id", transactionId);
            // precise_accounts holds only producers whose precise signature verified, a subset of
            // those sent a precise query.
            preciseActionData.put("precise_accounts", preciseRespondedAccounts);


            try {
                preciseActionData.put("summary", JsonUtils.toString(preciseReport));
                // Signed as consreportac with the same client and the same consumer authority as
                // the anonymous transaction.
                SignedTransaction preciseSignedTransaction = getSignedTransaction(context, contract.getCode(), "consreportac", preciseActionData, eosClient);
                preciseReport.setActionContext(JsonUtils.toString(preciseSignedTransaction));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            simpleVerifyService.upload(preciseReport);
        }
        // Returns every provider that passed anonymous verification, whether or not its precise
        // data verified; only verified precise data is kept on it.
        return matchedProducers.toArray(new CreditDataProducer[matchedProducers.size()]);
    }

    /**
     * Gathers the precise batch report fields; each argument is set on the report as given.
     */
    private CreditProofSimpleVerifyBatchReportObject getCreditProofSimpleVerifyBatchReport(CreditProofSimpleVerifyContentObject[] contents,
                                          String from, String bizId, String contractId,
                                          String queryId, long timestamp, String transactionId) {
        CreditProofSimpleVerifyBatchReportObject preciseReport = new CreditProofSimpleVerifyBatchReportObject();
        preciseReport.setContents(contents);
        preciseReport.setFrom(from);
        preciseReport.setBizId(bizId);
        preciseReport.setContractId(contractId);
        preciseReport.setQueryId(queryId);
        preciseReport.setTimestamp(timestamp);
        preciseReport.setTransactionId(transactionId);
        return preciseReport;
    }

    /**
     * Converts the response's data map into CreditPreciseQueryData by a JSON round trip. Returns
     * null for a non-OK result or an empty map, and doneQuery treats null as nothing to report.
     */
    private CreditPreciseQueryData parsePreciseResult(ResultData queryResult) {

        // 判断信息是否有误
        if (queryResult.isOk()) {
            // 获取到提供方返回的数据内容对象
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) queryResult.data;
            if (map.size() == 0)
                return null;

            try {
                return JsonUtils.toObject(
                        JsonUtils.toString(map), CreditPreciseQueryData.class);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * 构造生产方上传的报告
     */
    private CreditProofAnonymousVerifyContentObject getCreditProofAnonymousVerifyContentObject(Invoker<CreditDataProducer,
            CreditDataProducer[]> invoker, QueryContext context, List<CreditProofAnonymousProviderReportContent> anonymousReports) {

        // Builds one producer's verify content and appends its reportContent to anonymousReports,
        // so the aggregated summary gains one entry per successful producer. The outer hit becomes
        // true only with a matched key whose static proof, summary digest and producer signature
        // all check out. Without credit-proof data, setHit is never called.
        CreditProofAnonymousVerifyContentObject providerReport = new CreditProofAnonymousVerifyContentObject();

        CreditDataProducer result = invoker.getResult();

        DataProducer producer = invoker.getProducer();

        // One timestamp is shared by the inner report content and the outer verify content.
        long timestamp = System.currentTimeMillis();

        CreditProofAnonymousProviderReportContent reportContent = new CreditProofAnonymousProviderReportContent();
        // This inner hit only means that parseResult found a dynamic-proof match, before any
        // verification; the verified hit is the one set on providerReport.
        reportContent.setHit(null != result.getMatchedKey());
        reportContent.setCode(result.getCode());
        reportContent.setName(producer.getAccount());
        reportContent.setTimestamp(timestamp);

        CreditAnonymousQueryData anonymousQueryData = result.getAnonymousCreditProof().getCreditProof();
        if (Objects.nonNull(anonymousQueryData)) {
            reportContent.setSummary(anonymousQueryData.getReportSummary());
            reportContent.setIdnoProof(result.getStaticKey());
            if (null != result.getMatchedKey()) {
                // 命中处理
                String twoHash;
                try {
                    twoHash = ProduceHashUtil.twoHash(context.getProtocol().getCreditQueryName(),
                            context.getProtocol().getCreditQueryIdNumber());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                String localStaticProof = null;
                // The static-proof check uses the entry that produced the dynamic match, the first
                // whose dynamic proof is the matched key, as in parseResult.
                CreditAnonymousQueryDataProof proof = Arrays.stream(anonymousQueryData.getProofs())
                        .filter(p -> result.getMatchedKey().equals(p.getDynamicProof()))
                        .findFirst().get();
                try {
                    // Recomputes the static proof from the local twoHash and the matched entry's
                    // static factor; it has to equal the producer's static proof for the ID-number
                    // check to pass.
                    localStaticProof = ProduceHashUtil.randomHash(twoHash, proof.getStaticFactor() + "");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                boolean idnoProofVerified = localStaticProof.equals(proof.getStaticProof());
                // A chain proof without a signature fails the ID-number check even when the hashes
                // agree.
                if (null == result.getProof().getSign()) {

                    idnoProofVerified = false;
                }

                reportContent.setIdnoProofVerified(idnoProofVerified);

                // 验证报文摘要
                CreditProofAnonymousReportForChain anonymousCreditProof = new CreditProofAnonymousReportForChain();
                anonymousCreditProof.setAnonymousFactor(anonymousQueryData.getAnonymousFactor());
                anonymousCreditProof.setRequestedProof(this.anonymousQueryParam.getParameters().getRequestedProof());
                anonymousCreditProof.setReturningTimestamp(anonymousQueryData.getReturningTimestamp());
                DetailedAnonymousProofInfoForChain[] detailedAnonymousProofInfoForChains =
                        Arrays.stream(anonymousQueryData.getProofs())
                        .map(queryProof -> {
                            DetailedAnonymousProofInfoForChain detail = new DetailedAnonymousProofInfoForChain();
                            detail.setIdnoFactor(queryProof.getStaticFactor().longValue());
                            detail.setIdnoProof(queryProof.getStaticProof());
                            // Every detail gets the same local twoHash as its md5 value, whichever
                            // entry it describes.
                            detail.setMd5(twoHash);
                            detail.setUploadedTimestamp(queryProof.getUploadedTimestamp());
                            return detail;
                        }).toArray(DetailedAnonymousProofInfoForChain[]::new);
                anonymousCreditProof.setDetailedProofs(detailedAnonymousProofInfoForChains);

                String reportSummary;
                boolean signatureVerified;
                try {
                    reportSummary = DigestUtils.md5(JsonUtils.toString(anonymousCreditProof));
                    String plainText = JsonUtils.toString(anonymousQueryData);
                    // The producer's signature is checked over the JSON of the credit-proof data
                    // alone, not over the whole signed response.
                    signatureVerified = SignatureUtil.verify(producer.getPublicKey(), plainText,
                            result.getAnonymousCreditProof().getSignature());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                boolean summaryVerified = anonymousQueryData.getReportSummary().equals(reportSummary);

                reportContent.setSummaryVerified(summaryVerified);

                // hitKeys carries the static proof of the matched entry, not the dynamic key.
                providerReport.setHitKeys(new String[]{result.getStaticKey()});
                providerReport.setHit(summaryVerified && idnoProofVerified && signatureVerified);
            } else {
                // 匿名查询未命中
                providerReport.setHit(false);
            }
        }


        try {
            providerReport.setContent(JsonUtils.toString(reportContent));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        providerReport.setFrom(producer.getAccount());
        providerReport.setTimestamp(timestamp);

        // Added on a miss too, so every successful producer appears once in the aggregated
        // summary.
        anonymousReports.add(reportContent);
        return providerReport;
    }

    /**
     * A single authorizer: the consumer account with the active permission, used for both report
     * actions.
     */
    private List<Authorizer> getConsumerAuthorization(QueryContext context) {
        Authorizer authorizer = new Authorizer();
        authorizer.setActor(context.getProtocol().getAccountName());
        authorizer.setPermission("active");
        List<Authorizer> authorization = new ArrayList<>();
        authorization.add(authorizer);
        return authorization;
    }
    /**
     * Has the client build an unsigned transaction from the action and the parameter map, then
     * signs it with signTransactionLocally using the consumer's private key and returns it.
     */
    private SignedTransaction getSignedTransaction(QueryContext context, String code, String actionName,
                                                   Map<String, Object> paramMap, EosClient client) {
        Action action = new Action();
        action.setAccount(code);
        action.setName(actionName);
        action.setAuthorization(getConsumerAuthorization(context));

        UnSignTransaction unSignTransaction = client.invokeContract(action, paramMap);
        return client.signTransactionLocally(unSignTransaction, context.getProtocol().getAccountPrivateKey());

    }



    /**
     * Body of the anonymous request, holding the candidate keys, the requested proof and its
     * factor; its JSON form is the text that gets signed.
     */
    private static class AnonymousQueryParam {
        private String[] parameters;
        private String requestedProof;
        private Long requestedFactor;

        public AnonymousQueryParam() {
        }

        public AnonymousQueryParam(String[] parameters, String requestedProof, Long requestedFactor) {
            this.parameters = parameters;
            this.requestedProof = requestedProof;
            this.requestedFactor = requestedFactor;
        }

        public String[] getParameters() {
            return parameters;
        }

        public void setParameters(String[] parameters) {
            this.parameters = parameters;
        }

        public String getRequestedProof() {
            return requestedProof;
        }

        public void setRequestedProof(String requestedProof) {
            this.requestedProof = requestedProof;
        }

        public Long getRequestedFactor() {
            return requestedFactor;
        }

        public void setRequestedFactor(Long requestedFactor) {
            this.requestedFactor = requestedFactor;
        }
    }

    /**
     * Pairs a precise request with the consumer's signature over its JSON text.
     */
    private static class SignedPreciseQueryParam {

        PreciseQueryParam parameters;
        private String signature;

        SignedPreciseQueryParam() {
        }

        SignedPreciseQueryParam(PreciseQueryParam parameters, String signature) {
            this.parameters = parameters;
            this.signature = signature;
        }

        public PreciseQueryParam getParameters() {
            return parameters;
        }

        public void setParameters(PreciseQueryParam parameters) {
            this.parameters = parameters;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }

    /**
     * Pairs the anonymous request with its signature. parameters has package visibility, and
     * doneQuery reads it directly.
     */
    private static class SignedAnonymousQueryParam {

        AnonymousQueryParam parameters;
        private String signature;

        SignedAnonymousQueryParam() {
        }

        SignedAnonymousQueryParam(AnonymousQueryParam parameters, String signature) {
            this.parameters = parameters;
            this.signature = signature;
        }

        public AnonymousQueryParam getParameters() {
            return parameters;
        }

        public void setParameters(AnonymousQueryParam parameters) {
            this.parameters = parameters;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }

    /**
     * Tokens taken from anonymous matches; doneQuery always sends exactly one.
     */
    private static class PreciseQueryParam {

        private String[] tokens;

        PreciseQueryParam() {
        }

        PreciseQueryParam(String[] tokens) {
            this.tokens = tokens;
        }

        public String[] getTokens() {
            return tokens;
        }

        public void setTokens(String[] tokens) {
            this.tokens = tokens;
        }
    }

    /**
     * OK is the only constant, and doneQuery writes its code 2 into each successful result.
     */
    public enum AnonymousQueryCodeEnum {
        OK(2);

        int code;

        AnonymousQueryCodeEnum(int code) {
            this.code = code;
        }
    }

    /**
     * One hit_summaries entry: the producer account, the block number of its chain proof, and the
     * matched key.
     */
    public static class ExpandedSummary {
        public ExpandedSummary(String uploadedBy, Long blockNumber, String summary) {
            this.uploaded_by = uploadedBy;
            this.block_num = blockNumber;
            this.summary = summary;
        }

        private String uploaded_by;
        private Long block_num;
        private String summary;

        public String getUploaded_by() {
            return uploaded_by;
        }

        public void setUploaded_by(String uploaded_by) {
            this.uploaded_by = uploaded_by;
        }

        public Long getBlock_num() {
            return block_num;
        }

        public void setBlock_num(Long block_num) {
            this.block_num = block_num;
        }

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }
    }

    @Override
    protected byte getQueryingType() {
        return QueryingType.typeNone;
    }

    /**
     * Reads the data map from the raw response and converts it to CreditAnonymousSignedQueryData,
     * then recomputes randomHash from the local twoHash and the producer's anonymous factor. The
     * first proof whose dynamic proof equals that hash sets the matched key, the token, the static
     * key and the chain proof. Example: proofs [a, b] where only b matches give b's token and one
     * getProof call. Without a match the producer returns with only its data.
     */
    @Override
    protected CreditDataProducer parseResult(Object resultData, Invoker<CreditDataProducer, CreditDataProducer[]> invoker, Transaction transaction, DataContract contract, QueryContext context) {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) ((Map<String, Object>) resultData).get("data");

        CreditAnonymousSignedQueryData data;
        CreditAnonymousQueryDataProof[] proofs;
        String randomHash;
        try {
            data = JsonUtils.toObject(JsonUtils.toString(result), CreditAnonymousSignedQueryData.class);
            proofs = data.getCreditProof().getProofs();

            Long factor = data.getCreditProof().getAnonymousFactor();
            String twoHash = ProduceHashUtil.twoHash(context.getProtocol().getCreditQueryName(), context.getProtocol().getCreditQueryIdNumber());
            randomHash = ProduceHashUtil.randomHash(twoHash, factor + "");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        CreditDataProducer creditDataProducer = new CreditDataProducer(invoker.getProducer(), invoker.getTransaction());
        // The transaction passed to the constructor is replaced by the protocol's credit
        // transaction.
        creditDataProducer.setTransaction(context.getProtocol().getCreditTransaction());

        creditDataProducer.setAnonymousCreditProof(data);
        ConsumerRpcServiceFactory factory = context.getProtocol().getClient().getFactory();
        // Chain proofs are fetched only for a match, and at most once per response, since the loop
        // returns on its first match.
        CreditProofService proofService = factory.newInstance(CreditProofService.class);
        for (CreditAnonymousQueryDataProof queryProof : proofs) {
            if (randomHash.equals(queryProof.getDynamicProof())) {
                creditDataProducer.setMatchedKey(randomHash);
                creditDataProducer.setMatchedToken(queryProof.getToken());
                String staticProof = queryProof.getStaticProof();
                creditDataProducer.setStaticKey(staticProof);
                BlockChainCreditProof proof = proofService.getProof(staticProof);
                creditDataProducer.setProof(proof);
                return creditDataProducer;
            }
        }
        return creditDataProducer;
    }

    /**
     * Leaves out the consumer's own account, so it never queries itself. Returns null rather than
     * an empty array when no producer remains.
     */
    @Override
    protected DataProducer[] resolveProducers(DataContract contract, QueryContext context) {
        DataProducer[] arr = contract.getProducers();
        String consumer = context.getProtocol().getAccountName();
        DataProducer[] dataProducers = Arrays.stream(arr).filter(producer -> !consumer.equals(producer.getAccount())).toArray(DataProducer[]::new);
        return dataProducers.length == 0 ? null : dataProducers;
    }


    /**
     * The precise endpoint is each producer's own service URI with the precise path appended,
     * unlike the anonymous path, which is fixed for every producer.
     */
    private String ensurePreciseProducerApi(DataProducer producer) {
        return UrlUtils.removeLastPathSymbol(producer.getServiceUri()) + creditPreciseQueryRouter;
    }
}
