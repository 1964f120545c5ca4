/*
 * Tests SimpleTransactionStream.get(), which returns a written order for a producer or publishes
 * one when it has none. The stream wraps a TransactionPublisher that records each published order
 * and returns its id, so published shows exactly what each miss caused. The contract is a proxy
 * that answers only getCode and getTradeModels. start() creates the protocol and its default
 * synchronizer once. Each test then calls get() with its own producer account.
 */
package org.brivobex.data.consumer.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.contract.DataProducerObject;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.core.transaction.TransactionObject;
import org.brivobex.core.transaction.TransactionPublisher;
import org.brivobex.data.consumer.DataQueryClient;
import org.brivobex.data.consumer.DataQueryProtocol;
import org.brivobex.data.consumer.exceptions.TradeModeUnSupportedException;
import org.brivobex.eos.actions.EosTradeModel;
import org.brivobex.stubs.StandIns;

class SimpleTransactionStreamTest {

    private static final String wif = "5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3";

    private static StandIns standIns;
    private static DataQueryProtocol protocol;
    /**
     * Has code ct.x and one trade model, type 1 with quantity 1. Every other method returns null.
     */
    private static final DataContract contract = (DataContract) Proxy.newProxyInstance(
            DataContract.class.getClassLoader(), new Class<?>[]{DataContract.class},
            (self, method, args) -> switch (method.getName()) {
                case "getCode" -> "ct.x";
                case "getTradeModels" -> new EosTradeModel[]{new EosTradeModel((byte) 1, 1)};
                default -> null;
            });
    /**
     * Instance fields: JUnit makes a new instance per test, so each test starts with an empty
     * stream and an empty list.
     */
    private final List<Transaction> published = new CopyOnWriteArrayList<>();
    private final SimpleTransactionStream stream = new SimpleTransactionStream(new TransactionPublisher() {
        public String publish(Transaction order, DataContract contract) {
            published.add(order);
            return order.getId();
        }

        // Publishing by id alone is not expected in these tests.
        public void publish(String orderId) {
            throw new UnsupportedOperationException();
        }
    });

    @BeforeAll
    static void start() throws Exception {
        standIns = StandIns.start(0);
        protocol = DataQueryClient.newProtocol("consumer1", wif, standIns.base() + "/wallet",
                standIns.base() + "/message").setContractUri(standIns.base() + "/chain");
        BlockChainDataSynchronize.defaultSynchronize(protocol);
    }

    @AfterAll
    static void stop() {
        DataQueryClient.dispose();
        standIns.stop();
    }

    @Test
    void theOldestWrittenTransactionOfTheProducerIsReturned() {
        DataProducerObject p = producer("producer1");
        stream.write(transaction("new", 20, p));
        stream.write(transaction("old", 10, p));
        // Both orders match. The one with the earlier publish time (10) wins over the one written
        // first, and nothing is published.
        assertEquals("old", stream.get(p, (byte) 1, contract, protocol).getId());
        assertTrue(published.isEmpty());
    }

    @Test
    void aMissPublishesOneOrderAndCachesIt() {
        DataProducerObject p = producer("producer2");
        // On a miss, an order is built from the protocol's trade model (type 1, quantity 1) for
        // this one producer and published.
        Transaction t = stream.get(p, (byte) 1, contract, protocol);
        assertEquals(List.of(t), published);
        assertEquals(1, t.getTradeType());
        assertEquals(1, t.getQuantity());
        assertArrayEquals(new DataProducer[]{p}, t.getProducers());
        // The published order was kept, so a second get returns the same instance without
        // publishing again.
        assertSame(t, stream.get(p, (byte) 1, contract, protocol));
        assertEquals(1, published.size());
    }

    @Test
    void aTransactionOfAnotherTypeIsNotTheProducers() {
        DataProducerObject p = producer("producer3");
        TransactionObject other = transaction("other", 10, p);
        // Type 12 does not match the requested type 1, so get misses and publishes.
        other.setTransactionType((byte) 12);
        stream.write(other);
        assertEquals(List.of(stream.get(p, (byte) 1, contract, protocol)), published);
    }

    @Test
    void twoCallersMissingTogetherPublishOneOrder() throws Exception {
        DataProducerObject p = producer("producer4");
        // Two threads miss at the same time, yet the list must hold a single order, the one the
        // test thread received.
        Thread other = new Thread(() -> stream.get(p, (byte) 1, contract, protocol));
        other.start();
        Transaction t = stream.get(p, (byte) 1, contract, protocol);
        other.join();
        assertEquals(List.of(t), published);
    }

    @Test
    void aMissWithATradeModeTheContractLacksPublishesNothing() {
        // Its trade type 2 is not among the contract's trade models.
        DataQueryProtocol other = DataQueryClient.newProtocol("consumer1", wif, standIns.base() + "/wallet",
                standIns.base() + "/message").setTradeType((byte) 2, 1);
        // Fails before anything is published, as the next line confirms.
        assertThrows(TradeModeUnSupportedException.class,
                () -> stream.get(producer("producer2"), (byte) 1, contract, other));
        assertTrue(published.isEmpty());
    }

    private static DataProducerObject producer(String account) {
        DataProducerObject p = new DataProducerObject();
        p.setAccount(account);
        return p;
    }

    /**
     * Builds an order in scope ct.x, of transaction type 1, trade type 1 and quantity 1, for one
     * producer.
     */
    private static TransactionObject transaction(String id, long publishTime, DataProducerObject producer) {
        TransactionObject t = new TransactionObject();
        t.setId(id);
        t.setScope("ct.x");
        t.setTransactionType((byte) 1);
        t.setTradeType((byte) 1);
        t.setQuantity(1);
        t.setProducers(new DataProducerObject[]{producer});
        t.setPublishTime(publishTime);
        return t;
    }
}
