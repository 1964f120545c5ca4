/*
 * Tests the credit query of DataQueryProtocol against a StandIns server that provides the wallet,
 * message, chain and RPC endpoints. Both tests share the one server started in start(), so the
 * uploads it records build up across calls, and the assertions read them by path. Each test makes
 * its own protocol through protocol(). The first test runs one consumer through a precise hit, an
 * anonymous hit, no hit, an unverified relay and then a plain query. The second test checks a
 * consumer that the server refuses.
 */
package org.brivobex.data.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.transaction.TransactionService;
import org.brivobex.data.consumer.domain.CreditDataProducer;
import org.brivobex.data.consumer.exceptions.DataProducerNotFoundException;
import org.brivobex.data.consumer.exceptions.InvalidCreditConsumerException;
import org.brivobex.stubs.StandIns;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The anonymous-then-precise credit query against the credit contract ud.blacklist of the stand-ins.
 */
class CreditQueryTest {

    /**
     * Upload paths whose received bodies are counted. An anonymous report is recorded for each
     * credit query, so there are three after the first three queries. A precise report is recorded
     * only when precise data comes back.
     */
    private static final String anonymousReports = "CreditProofAnonymousVerifyService/upload";
    private static final String preciseReports = "CreditProofSimpleVerifyService/upload";

    private static StandIns standIns;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, and base() then gives the URL that every
        // endpoint is built on.
        standIns = StandIns.start(0);
    }

    @AfterAll
    static void stop() {
        // dispose() ends the client's background threads, as DisposeTest checks, before the server
        // is stopped.
        DataQueryClient.dispose();
        standIns.stop();
    }

    /**
     * Every endpoint sits under the server base. The logger is DataQueryJobsTest's, so logged
     * failures end up in its shared errors list, which the second test reads.
     */
    private static DataQueryProtocol protocol(String account, String wif) {
        String base = standIns.base();
        // the trailing "/" of the RPC url is dropped by the factory
        return DataQueryClient.newProtocol(account, wif, base + "/wallet", base + "/message")
                .setContractUri(base + "/chain").setRpcServiceUrl(base + "/rpc/").setLogger(DataQueryJobsTest.logger);
    }

    @Test
    void creditQueryVerifiesTheHoldersProofsAndFetchesTheirRecords() {
        DataQueryProtocol protocol = protocol("consumer1", DataQueryJobsTest.wif);
        // With true and a phone number, the query verifies anonymously and then asks for the
        // precise record. The array holds only the producers that answered: here producer1, with
        // its overdue record.
        CreditDataProducer[] precise = (CreditDataProducer[]) protocol.creditQuery("ud.blacklist", null,
                "李四", "310101198502024321", "13800000002", true, 7L);
        assertEquals(1, precise.length);
        assertEquals("producer1", precise[0].getAccount());
        assertEquals("2023-05 逾期90天 12000元", precise[0].getBlacklistParam().getOverdueData());
        assertEquals(1, standIns.received("TransactionService/upload").size());
        // The anonymous report embeds its JSON as an escaped string, which is why the key appears
        // with backslash-quotes. The precise report carries plain JSON.
        assertTrue(standIns.received(anonymousReports).get(0).contains("\\\"summaryVerified\\\":true"));
        assertTrue(standIns.received(preciseReports).get(0).contains("\"from\":\"producer1\""));

        // With false and no phone number, only the anonymous step runs. The hit therefore carries
        // no blacklist data, and the precise report count stays at one.
        CreditDataProducer[] anonymous = (CreditDataProducer[]) protocol.creditQuery("ud.blacklist", null,
                "王五", "440101197803035678", false, 8L);
        assertEquals("producer2", anonymous[0].getAccount());
        assertNull(anonymous[0].getBlacklistParam());
        assertEquals(1, standIns.received(preciseReports).size());

        // A holder that no producer knows gives an empty array, not null, and still adds an
        // anonymous report, bringing the count to three.
        assertEquals(0, ((CreditDataProducer[]) protocol.creditQuery("ud.blacklist", null, "赵六", "110101200001010000", true, 9L)).length);
        assertEquals(3, standIns.received(anonymousReports).size());
        // A null producer has no service address, so the factory throws
        // DataProducerNotFoundException instead of building a proxy.
        assertThrows(DataProducerNotFoundException.class,
                () -> protocol.getRpcServiceFactory().newInstance(TransactionService.class, (DataProducer) null));

        // producer1 relays 孙七's record as producer2 signed it: the hit stays, the precise data does not
        CreditDataProducer[] unverified = (CreditDataProducer[]) protocol.creditQuery("ud.blacklist", null,
                "孙七", "320101199203037777", true, 10L);
        assertEquals("producer1", unverified[0].getAccount());
        assertNull(unverified[0].getBlacklistParam());

        // a plain query after the credit queries runs as its contract's own type
        assertEquals(2, ((Object[]) protocol.query("ct.plain", null, Map.of("city", "北京"))).length);
    }

    @Test
    void consumerWithoutValidParticipantsRowIsRefused() {
        // A second account with its own key, which the server refuses as a credit consumer.
        DataQueryProtocol protocol = protocol("consumer2", "5KegXpwKHRrFRupTeVZ2CHHe5cgt4d2xUQZEPB5XKwV93VXajHC");
        // the invoker's failure reaches the protocol's logger; nobody answered, so there is no result
        assertNull(protocol.creditQuery("ud.blacklist", null, "李四", "310101198502024321", true, 7L));
        assertTrue(DataQueryJobsTest.errors.stream().anyMatch(e -> e instanceof InvalidCreditConsumerException));
        // Null holder fields fail at once with NullPointerException, rather than being logged and
        // returning null as in the call above.
        assertThrows(NullPointerException.class, () -> protocol.creditQuery("ud.blacklist", null, null, null, true, 7L));
    }
}
