// Stand-in for the data producers: /producer/<account>/query, /anonymous/query, /creditproof/anonymous/query and /creditproof/query, and the credit proofs the RPC proxy serves.
package org.brivobex.stubs;

import static org.brivobex.stubs.StandIns.codeNotFound;
import static org.brivobex.stubs.StandIns.codeOk;
import static org.brivobex.stubs.StandIns.codeUnauthorized;
import static org.brivobex.stubs.StandIns.map;
import static org.brivobex.stubs.StandIns.reply;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;

import org.brivobex.core.credit.BlockChainCreditProofObject;
import org.brivobex.core.credit.CreditProofAnonymousReportForChain;
import org.brivobex.core.credit.DetailedAnonymousProofInfoForChain;
import org.brivobex.core.obfuscator.SimpleDataObfuscator;
import org.brivobex.data.consumer.domain.BlacklistParam;
import org.brivobex.data.consumer.domain.CreditAnonymousQueryData;
import org.brivobex.data.consumer.domain.CreditAnonymousQueryDataProof;
import org.brivobex.eos.utils.SignatureUtil;
import org.brivobex.utils.DigestUtils;
import org.brivobex.utils.JsonUtils;
import org.brivobex.utils.ProduceHashUtil;

/**
 * 数据提供方：每个提供方以种子中自己的记录应答，校验消费方对请求的签名 s。
 */
final class Producers {

    /**
     * 交易不是链上已发布的订单：消费方换一笔交易重试。
     */
    private static final int codeTransactionNotPublished = 2002001;
    private static final String commonContract = "ud.contract";

    /**
     * 一条征信记录及其在启动时做成的证明。
     */
    private static final class Credit {
        private final Map<String, Object> record;
        private final String twoHash;
        private final long staticFactor;
        private final String staticProof;
        private final BlockChainCreditProofObject proof;
        private final long uploadedTimestamp;

        Credit(Map<String, Object> record, String privateKey, long uploadedTimestamp) throws Exception {
            this.record = record;
            this.twoHash = ProduceHashUtil.twoHash((String) record.get("name"), (String) record.get("idno"));
            this.staticFactor = ((Number) record.get("staticFactor")).longValue();
            this.staticProof = ProduceHashUtil.randomHash(twoHash, String.valueOf(staticFactor));
            this.proof = new BlockChainCreditProofObject();
            proof.setBlockNumber(((Number) record.get("blockNumber")).longValue());
            proof.setSign(SignatureUtil.sign(privateKey, staticProof));
            this.uploadedTimestamp = uploadedTimestamp;
        }
    }

    private static final class Producer {
        private final String account;
        private final String privateKey;
        private final Map<String, List<Map<String, Object>>> records;
        private final List<Credit> credits = new ArrayList<>();
        /**
         * token of an anonymous credit reply -> its record.
         */
        private final Map<String, Credit> tokens = Collections.synchronizedMap(new HashMap<>());

        Producer(String account, String privateKey, Map<String, List<Map<String, Object>>> records) {
            this.account = account;
            this.privateKey = privateKey;
            this.records = records;
        }

        List<Map<String, Object>> records(Object contractId) {
            return records.getOrDefault(String.valueOf(contractId), Collections.emptyList());
        }
    }

    private final Map<String, Producer> producers = new HashMap<>();
    private final Map<String, String> privateKeys;
    private final Map<String, String> publicKeys;
    private final ChainNode chain;
    /**
     * staticProof -> the proof on the chain.
     */
    private final Map<String, BlockChainCreditProofObject> proofs = new HashMap<>();

    @SuppressWarnings("unchecked")
    Producers(Map<String, Object> seed, Map<String, String> privateKeys, Map<String, String> publicKeys, ChainNode chain)
            throws Exception {
        this.privateKeys = privateKeys;
        this.publicKeys = publicKeys;
        this.chain = chain;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Object> e : seed.entrySet()) {
            Map<String, Object> data = (Map<String, Object>) e.getValue();
            Producer producer = new Producer(e.getKey(), privateKeys.get(e.getKey()),
                    (Map<String, List<Map<String, Object>>>) data.getOrDefault("records", Collections.emptyMap()));
            for (Map<String, Object> record : (List<Map<String, Object>>) data.getOrDefault("credit", Collections.emptyList())) {
                Credit credit = new Credit(record, producer.privateKey, now);
                producer.credits.add(credit);
                proofs.put(credit.staticProof, credit.proof);
            }
            producers.put(producer.account, producer);
        }
    }

    BlockChainCreditProofObject proof(String staticProof) {
        return proofs.get(staticProof);
    }

    /**
     * route: /&lt;account&gt;/&lt;api&gt;
     */
    @SuppressWarnings("unchecked")
    Object answer(String route, HttpExchange exchange, String body) throws Exception {
        int i = route.indexOf('/', 1);
        Producer producer = 0 < i ? producers.get(route.substring(1, i)) : null;
        if (Objects.isNull(producer)) {
            return reply(codeNotFound, "unknown producer", null);
        }
        Map<String, Object> arg = JsonUtils.toObject(body, Map.class);
        if (!signed(arg)) {
            return reply(codeUnauthorized, "signature not verified", null);
        }
        switch (route.substring(i)) {
            case "/query":
                return published(producer, arg) ? query(producer, arg) : notPublished();
            case "/anonymous/query":
                return published(producer, arg) ? anonymousQuery(producer, arg) : notPublished();
            case "/creditproof/anonymous/query":
                return creditAnonymousQuery(producer, arg);
            case "/creditproof/query":
                return creditQuery(producer, arg);
            default:
                return reply(codeNotFound, "unknown api", null);
        }
    }

    /**
     * s = sign(queryId + contractId + transactionId + creator + tt) by the creator.
     */
    private boolean signed(Map<String, Object> arg) {
        String text = "" + arg.get("queryId") + arg.get("contractId") + arg.get("transactionId")
                + arg.get("creator") + arg.get("tt");
        return StandIns.verify(publicKeys.get(String.valueOf(arg.get("creator"))), text, (String) arg.get("s"));
    }

    /**
     * The order is on the chain, published (status 0) by the creator, and names this producer.
     */
    private boolean published(Producer producer, Map<String, Object> arg) {
        String id = String.valueOf(arg.get("transactionId"));
        Object creator = arg.get("creator");
        return rows(arg.get("contractId"), "orders").stream()
                .filter(r -> id.equals(String.valueOf(r.get("id"))) && Objects.equals(creator, r.get("creator")))
                .filter(r -> r.get("status") instanceof Number && 0 == ((Number) r.get("status")).intValue())
                .anyMatch(r -> r.get("producers") instanceof Collection
                        && ((Collection<?>) r.get("producers")).contains(producer.account));
    }

    private static Object notPublished() {
        return reply(codeTransactionNotPublished, "transaction not published", null);
    }

    /**
     * 记录的字段等于每个查询参数；多方计算合约应答各数值字段之和。
     */
    @SuppressWarnings("unchecked")
    private Object query(Producer producer, Map<String, Object> arg) throws Exception {
        Map<String, Object> parameters = (Map<String, Object>) arg.get("parameters");
        List<Map<String, Object>> found = producer.records(arg.get("contractId")).stream()
                .filter(r -> parameters.entrySet().stream()
                        .allMatch(p -> String.valueOf(p.getValue()).equals(String.valueOf(r.get(p.getKey())))))
                .collect(Collectors.toList());
        if (!multiparty(arg.get("contractId"))) {
            return reply(codeOk, "ok", found);
        }
        Map<String, Object> sums = new LinkedHashMap<>();
        found.forEach(r -> r.forEach((k, v) -> {
            if (v instanceof Number) {
                sums.merge(k, v, (a, b) -> add((Number) a, (Number) b));
            }
        }));
        return reply(codeOk, "ok", sums);
    }

    private static Number add(Number a, Number b) {
        if ((a instanceof Integer || a instanceof Long) && (b instanceof Integer || b instanceof Long)) {
            return a.longValue() + b.longValue();
        }
        return a.doubleValue() + b.doubleValue();
    }

    @SuppressWarnings("unchecked")
    private boolean multiparty(Object contractId) throws Exception {
        for (Map<String, Object> row : rows(contractId, "stats")) {
            Object text = row.get("multi_party_computation");
            if (text instanceof String && !((String) text).isBlank()
                    && Boolean.TRUE.equals(JsonUtils.toObject((String) text, Map.class).get("need"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 对 MD5 前缀在请求中的主键，应答 obfuscate(key, queryId)。
     */
    @SuppressWarnings("unchecked")
    private Object anonymousQuery(Producer producer, Map<String, Object> arg) {
        Map<String, Object> parameters = (Map<String, Object>) arg.get("parameters");
        String table = String.valueOf(parameters.get("anonymousTable"));
        List<String> prefixes = (List<String>) parameters.get("anonymousKeys");
        String random = String.valueOf(arg.get("queryId"));
        List<String> data = producer.records(arg.get("contractId")).stream()
                .map(r -> r.get(table))
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .distinct()
                .filter(k -> prefixes.stream().anyMatch(DigestUtils.md5(k)::startsWith))
                .map(k -> SimpleDataObfuscator.defaultObfuscator.obfuscate(k, random))
                .collect(Collectors.toList());
        return reply(codeOk, "ok", map("random", random, "data", data));
    }

    /**
     * 匿名征信查询：二要素哈希前缀命中的记录，各带一个新 token，报文摘要与签名同消费方的校验一致。
     */
    @SuppressWarnings("unchecked")
    private Object creditAnonymousQuery(Producer producer, Map<String, Object> arg) throws Exception {
        Map<String, Object> parameters = (Map<String, Object>) ((Map<String, Object>) arg.get("parameters")).get("parameters");
        List<String> prefixes = (List<String>) parameters.get("parameters");
        long anonymousFactor = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        long now = System.currentTimeMillis();
        List<CreditAnonymousQueryDataProof> proofs = new ArrayList<>();
        List<DetailedAnonymousProofInfoForChain> details = new ArrayList<>();
        for (Credit credit : producer.credits) {
            if (prefixes.stream().noneMatch(credit.twoHash::startsWith)) {
                continue;
            }
            String token = StandIns.newToken();
            producer.tokens.put(token, credit);
            CreditAnonymousQueryDataProof proof = new CreditAnonymousQueryDataProof();
            proof.setStaticProof(credit.staticProof);
            proof.setStaticFactor(credit.staticFactor);
            proof.setDynamicProof(ProduceHashUtil.randomHash(credit.twoHash, String.valueOf(anonymousFactor)));
            proof.setToken(token);
            proof.setUploadedTimestamp(credit.uploadedTimestamp);
            proofs.add(proof);
            DetailedAnonymousProofInfoForChain detail = new DetailedAnonymousProofInfoForChain();
            detail.setIdnoFactor(credit.staticFactor);
            detail.setIdnoProof(credit.staticProof);
            detail.setMd5(credit.twoHash);
            detail.setUploadedTimestamp(credit.uploadedTimestamp);
            details.add(detail);
        }
        String requestedProof = (String) parameters.get("requestedProof");
        CreditProofAnonymousReportForChain report = new CreditProofAnonymousReportForChain();
        report.setAnonymousFactor(anonymousFactor);
        report.setRequestedProof(requestedProof);
        report.setReturningTimestamp(now);
        report.setDetailedProofs(details.toArray(new DetailedAnonymousProofInfoForChain[0]));

        CreditAnonymousQueryData creditProof = new CreditAnonymousQueryData();
        creditProof.setAnonymousFactor(anonymousFactor);
        creditProof.setProofs(proofs.toArray(new CreditAnonymousQueryDataProof[0]));
        creditProof.setReturningTimestamp(now);
        creditProof.setReportSummary(DigestUtils.md5(JsonUtils.toString(report)));
        creditProof.setRequestedProof(requestedProof);
        String signature = SignatureUtil.sign(producer.privateKey, JsonUtils.toString(creditProof));
        return reply(codeOk, "ok", map("data", map("creditProof", creditProof, "signature", signature)));
    }

    /**
     * 精确征信查询：匿名查询发出的 token 对应的记录原文，连同提供方对其 JSON 的签名。A record with
     * "signedBy" is relayed as that account signed it, with that account's key.
     */
    @SuppressWarnings("unchecked")
    private Object creditQuery(Producer producer, Map<String, Object> arg) throws Exception {
        Map<String, Object> parameters = (Map<String, Object>) ((Map<String, Object>) arg.get("parameters")).get("parameters");
        List<BlacklistParam> data = new ArrayList<>();
        String signingKey = producer.privateKey;
        for (Object token : (List<Object>) parameters.get("tokens")) {
            Credit credit = producer.tokens.get(token);
            if (Objects.isNull(credit)) {
                return reply(codeNotFound, "unknown token", null);
            }
            signingKey = privateKeys.getOrDefault(credit.record.get("signedBy"), signingKey);
            BlacklistParam param = new BlacklistParam();
            param.setName((String) credit.record.get("name"));
            param.setMobile((String) credit.record.get("mobile"));
            param.setIdno((String) credit.record.get("idno"));
            param.setOverdueData((String) credit.record.get("overdueData"));
            param.setHitTwoHash(credit.twoHash);
            param.setBlockNum(credit.proof.getBlockNumber());
            param.setAccount(producer.account);
            param.setTimeStamp(System.currentTimeMillis());
            data.add(param);
        }
        BlacklistParam[] accurateDatas = data.toArray(new BlacklistParam[0]);
        String signature = SignatureUtil.sign(signingKey, JsonUtils.toString(accurateDatas));
        return reply(codeOk, "ok", map("accurateDatas", accurateDatas, "signature", signature));
    }

    private List<Map<String, Object>> rows(Object contractId, String table) {
        return chain.rows(commonContract, String.valueOf(contractId), table);
    }
}
