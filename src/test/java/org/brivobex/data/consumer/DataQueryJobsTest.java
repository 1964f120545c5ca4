/*
 * Runs one shared protocol for consumer1 through reading a contract, plain, multiparty, anonymous
 * and anonymous-then-plain queries, and committing an order, all against a StandIns server.
 * start() wires the protocol to the server's wallet, message, chain, RPC and extension endpoints.
 * It also opens a separate EosDataContext on the same chain to read the orders the queries
 * publish. The logger and errors list are static and package-visible, so CreditQueryTest reuses
 * them. Because errors only grows across tests and classes, assertions just check that an
 * exception type is present. Tests that change the trade type or anonymous mode set it back, since
 * the protocol is shared.
 */
package org.brivobex.data.consumer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.contract.DataStructure;
import org.brivobex.core.contract.extra.DefaultDataContractExtResolving;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.data.consumer.exceptions.DataContractNotFoundException;
import org.brivobex.data.consumer.exceptions.TradeModeUnSupportedException;
import org.brivobex.eos.EosDataContext;
import org.brivobex.eos.EosTransactionCommitment;
import org.brivobex.eos.utils.SignatureUtil;
import org.brivobex.stubs.StandIns;
import org.brivobex.utils.log.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the plain, multiparty and anonymous contracts, from newProtocol against the stand-ins.
 */
class DataQueryJobsTest {

    /**
     * Consumer key, also used by the other tests in this package.
     */
    static final String wif = "5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3";

    /**
     * A copy-on-write list, so appends from other threads and stream reads in assertions can run
     * at the same time.
     */
    static final List<Throwable> errors = new CopyOnWriteArrayList<>();

    /**
     * Drops info messages and records each error for later assertions.
     */
    static final Logger logger = new Logger() {
        @Override
        public void info(String message) {
        }

        @Override
        public void error(Throwable cause) {
            errors.add(cause);
        }
    };

    private static StandIns standIns;
    private static DataQueryProtocol protocol;
    private static EosDataContext chain;

    @BeforeAll
    static void start() throws Exception {
        standIns = StandIns.start(0);
        String base = standIns.base();
        protocol = DataQueryClient.newProtocol("consumer1", wif, base + "/wallet", base + "/message")
                .setContractUri(base + "/chain").setRpcServiceUrl(base + "/rpc").setLogger(logger);
        // Extension resolution uses the protocol's request token and the server's /ext path.
        // getExtra() in the first test depends on this.
        protocol.setContractExtResolving(new DefaultDataContractExtResolving(protocol.getRequestToken(), base + "/ext"));
        // A read-side view of the chain under the consumer's account, used to list published and
        // passed orders.
        chain = new EosDataContext("consumer1", base + "/chain");
    }

    @AfterAll
    static void stop() {
        DataQueryClient.dispose();
        standIns.stop();
    }

    @Test
    void contractIsReadFromTheChainWithProducersStructuresAndExtension() throws Exception {
        DataContract contract = protocol.getContract("ct.plain");
        assertEquals("个人信息查询", contract.getName());
        assertEquals(1, contract.getType());
        assertEquals(1, contract.getTradeModels()[0].getTradeType());
        assertEquals(1, contract.getTradeModels()[0].getQuantity());
        DataProducer producer = contract.getProducers()[0];
        assertEquals(List.of("producer1", "producer2"), accounts(contract.getProducers()));
        // Producer service URIs come from the chain data held by the server, so they embed its
        // base URL.
        assertEquals(standIns.base() + "/producer/producer1", producer.getServiceUri());
        // The contract's key must equal the one derived from that producer's private key.
        assertEquals(SignatureUtil.publicKey("5KPxyWnESVywibfYZgCGPJeLRb6PmUiTmrC16eBU5FyvumGMMFk"), producer.getPublicKey());
        DataStructure[] structures = contract.getStructures();
        assertArrayEquals(new String[]{"idno", "city"}, Arrays.stream(structures).map(DataStructure::getName).toArray());
        assertEquals("person", structures[1].getSchema().getName());
        assertEquals("city", contract.getExtra().getApiContext().getCommonParameters()[0].getName());
        assertThrows(DataContractNotFoundException.class, () -> protocol.getContract("ct.none"));
    }

    @Test
    void plainQueryPublishesAnOrderPerProducerAndMergesTheirRecords() throws Exception {
        // Records from both producers are merged into one array. They are compared as a set
        // because the order of the answers is not fixed.
        Object[] rows = (Object[]) protocol.query("ct.plain", null, Map.of("city", "北京"));
        assertEquals(Set.of(720, 705), Arrays.stream(rows).map(r -> ((Map<?, ?>) r).get("score")).collect(Collectors.toSet()));
        // One order is published per producer, each naming a single producer.
        Transaction[] orders = chain.getPublished("consumer1", protocol.getContract("ct.plain"));
        assertEquals(Set.of("producer1", "producer2"),
                Arrays.stream(orders).map(t -> t.getProducers()[0].getAccount()).collect(Collectors.toSet()));
        // the messages are uploaded off the caller's thread
        for (int i = 0; i < 50 && !uploaded(orders); i++) {
            Thread.sleep(100);
        }
        // The loop above polls up to 50 times at 100 ms, about five seconds, before this check
        // fails.
        assertTrue(uploaded(orders));
    }

    @Test
    void multipartyQueryGivesOneResultPerFormula() {
        // ct.multi has no order yet, so the first one is published with the protocol's trade model
        protocol.setTradeType((byte) 2, 1);
        // ct.multi has no order and does not offer trade type 2, so publishing fails. The query
        // logs TradeModeUnSupportedException and returns a map without results.
        Map<?, ?> none = (Map<?, ?>) protocol.query("ct.multi", null, Map.of("city", "北京"));
        // Set back to type 1 before any assertion can fail, so later tests see the default trade
        // model.
        protocol.setTradeType((byte) 1, 1);
        assertNull(none.get("loans"));
        assertTrue(errors.stream().anyMatch(e -> e instanceof TradeModeUnSupportedException));

        Map<?, ?> result = (Map<?, ?>) protocol.query("ct.multi", null, Map.of("city", "北京"));
        // The formula results keep their own boxed types, Long 5 and Double 1000.25. assertEquals
        // would fail on an Integer or a Float.
        assertEquals(5L, result.get("loans"));
        assertEquals(1000.25, result.get("amount"));
    }

    @Test
    void anonymousQueryFindsTheProducersHoldingTheKey() {
        // The anonymous key is disabled in finally, so later tests on the shared protocol do not
        // query anonymously.
        protocol.enableAnonymousQuery("310101198502024321");
        try {
            // An anonymous contract returns the producers holding the key, not records.
            DataProducer[] producers = (DataProducer[]) protocol.query("ct.anon", null, Map.of());
            assertEquals(List.of("producer1"), accounts(producers));
        } finally {
            protocol.disableAnonymousQuery();
        }
    }

    @Test
    void anonymousThenPlainQueryAsksOnlyTheMatchedProducers() {
        protocol.enableAnonymousQuery("310101198502024321");
        try {
            // The anonymous step narrows the producers, and the plain step asks only those, giving
            // scores 720 and 650.
            Object[] rows = (Object[]) protocol.query("ct.anonplain", null, Map.of());
            assertEquals(Set.of(720, 650), Arrays.stream(rows).map(r -> ((Map<?, ?>) r).get("score")).collect(Collectors.toSet()));
        } finally {
            protocol.disableAnonymousQuery();
        }
    }

    @Test
    void committedOrderIsPassedOnTheChain() {
        // Makes sure ct.plain has a published order even when this test runs first.
        protocol.query("ct.plain", null, Map.of());
        DataContract contract = protocol.getContract("ct.plain");
        String id = chain.getPublished("consumer1", contract)[0].getId();
        // Committing the order moves it from the published list to the chain's transactions, which
        // the next two lines check.
        new EosTransactionCommitment("consumer1", wif, standIns.base() + "/chain").commit(Map.of("rows", 2), id, "ct.plain");
        assertTrue(Arrays.stream(chain.getTransactions("consumer1", contract)).anyMatch(t -> id.equals(t.getId())));
        assertFalse(Arrays.stream(chain.getPublished("consumer1", contract)).anyMatch(t -> id.equals(t.getId())));
    }

    private static List<String> accounts(DataProducer[] producers) {
        return Arrays.stream(producers).map(DataProducer::getAccount).collect(Collectors.toList());
    }

    /**
     * True once the message endpoint has received a body naming each order's transaction id.
     */
    private static boolean uploaded(Transaction[] orders) {
        List<String> messages = standIns.received("message");
        return Arrays.stream(orders).allMatch(t -> messages.stream().anyMatch(m -> m.contains("\"transactionId\":\"" + t.getId() + "\"")));
    }
}
