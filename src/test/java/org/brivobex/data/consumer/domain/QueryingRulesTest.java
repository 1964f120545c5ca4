/*
 * Checks QueryingFactory's type mapping and DefaultQuerying's retry rules against a local HTTP
 * server acting as one producer. The server records each request's transactionId in sentIds and
 * takes its answer from script. A code of 0 gives a success with one record; any other code gives
 * an error body with that code. query() loads the script, builds a protocol that logs into errors,
 * and runs DefaultQuerying. The QueryContext it uses hands out ids t1, t2, and so on, and records
 * done transactions. The contract is a proxy with one producer and a disabled multiparty model.
 */
package org.brivobex.data.consumer.domain;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.contract.DataProducerObject;
import org.brivobex.core.contract.MultipartyModel;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.core.transaction.TransactionObject;
import org.brivobex.data.consumer.DataQueryClient;
import org.brivobex.data.consumer.DataQueryProtocol;
import org.brivobex.data.consumer.exceptions.QueryingTypeUnSupportedException;
import org.brivobex.utils.JsonUtils;
import org.brivobex.utils.exception.TransferException;
import org.brivobex.utils.log.Logger;

class QueryingRulesTest {

    private static final String wif = "5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3";

    private static HttpServer producer;
    private static DataContract contract;
    /**
     * One code per request, used in order.
     */
    private static final Deque<Integer> script = new ConcurrentLinkedDeque<>();
    private static final List<String> sentIds = new CopyOnWriteArrayList<>();
    /**
     * Instance lists, so each test starts empty. The static lists are cleared in query().
     */
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final List<Transaction> done = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startProducer() throws Exception {
        producer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        producer.createContext("/", exchange -> {
            Map<?, ?> body = JsonUtils.toObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8), Map.class);
            sentIds.add(String.valueOf(body.get("transactionId")));
            int code = script.poll();
            // The HTTP status is always 200; the outcome is carried in the body's code.
            byte[] out = (0 == code ? "{\"code\":0,\"data\":[{\"n\":1}]}"
                    : "{\"code\":" + code + ",\"message\":\"busy\"}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        producer.start();
        DataProducerObject p = new DataProducerObject();
        p.setAccount("producer1");
        p.setServiceUri("http://127.0.0.1:" + producer.getAddress().getPort());
        // A model whose isEnable answers false.
        MultipartyModel off = proxy(MultipartyModel.class, Map.of("isEnable", false));
        contract = proxy(DataContract.class,
                Map.of("getCode", "ct.test", "getProducers", new DataProducer[]{p}, "getMultipartyModel", off));
    }

    @AfterAll
    static void stopProducer() {
        producer.stop(0);
        DataQueryClient.dispose();
    }

    @Test
    void factoryMapsContractTypesToQueryings() {
        assertEquals(DefaultQuerying.class, QueryingFactory.getQuerying((short) 1).getClass());
        assertEquals(AnonymousQuerying.class, QueryingFactory.getQuerying((short) 2).getClass());
        assertEquals(AnonymousThenQuerying.class, QueryingFactory.getQuerying((short) 3).getClass());
        assertEquals(CreditQuerying.class, QueryingFactory.getQuerying((short) 4).getClass());
        // Type 8 has no querying.
        assertThrows(QueryingTypeUnSupportedException.class, () -> QueryingFactory.getQuerying((short) 8));
    }

    @Test
    void busyProducerIsAskedAgainWithTheSameTransaction() {
        // Code 2002000 leads to a second request with the same transaction: t1 is sent twice, then
        // the query succeeds.
        assertArrayEquals(new Object[]{Map.of("n", 1)}, (Object[]) query(2002000, 0));
        assertEquals(List.of("t1", "t1"), sentIds);
    }

    @Test
    void refusedTransactionIsDoneAndReplacedByANewOne() {
        // Code 2002001 passes t1 to doneTransaction and fetches a new transaction, t2, for the
        // next request.
        assertArrayEquals(new Object[]{Map.of("n", 1)}, (Object[]) query(2002001, 0));
        assertEquals(List.of("t1", "t2"), sentIds);
        assertEquals(List.of("t1"), done.stream().map(Transaction::getId).toList());
    }

    @Test
    void retriesEndAfterSixAttemptsWithTheErrorLogged() {
        // Six 2002000 answers in a row give six requests. The query then returns an empty array
        // and logs one TransferException with that code.
        assertArrayEquals(new Object[0], (Object[]) query(2002000, 2002000, 2002000, 2002000, 2002000, 2002000));
        assertEquals(6, sentIds.size());
        assertEquals(1, errors.size());
        assertEquals("2002000", assertInstanceOf(TransferException.class, errors.get(0)).getCode());
    }

    @Test
    void otherCodesAreNotRetried() {
        // Code 5000 is not retried: one request, an empty result and a logged TransferException.
        assertArrayEquals(new Object[0], (Object[]) query(5000));
        assertEquals(1, sentIds.size());
        assertEquals("5000", assertInstanceOf(TransferException.class, errors.get(0)).getCode());
    }

    private Object query(Integer... codes) {
        script.clear();
        script.addAll(List.of(codes));
        sentIds.clear();
        DataQueryProtocol protocol = DataQueryClient.newProtocol("consumer1", wif,
                "http://127.0.0.1:9/wallet", "http://127.0.0.1:9/message").setLogger(new Logger() {
            public void info(String message) {
            }

            public void error(Throwable cause) {
                errors.add(cause);
            }
        });
        return new DefaultQuerying().query(contract, new QueryContext() {
            // Counts the transactions handed out, so ids run t1, t2 and so on.
            private int next;

            public String getAnonymousType() { return null; }
            public String[] getAnonymousKeys() { return new String[0]; }
            public String getQueryId() { return "q1"; }
            public DataQueryProtocol getProtocol() { return protocol; }
            public DataContract getContract() { return contract; }
            public void doneTransaction(Transaction transaction) { done.add(transaction); }

            // Makes a new transaction on every call and ignores its arguments. A repeated id
            // therefore means the querying reused the old transaction.
            public Transaction getTransaction(byte transactionType, DataProducer producer, DataContract contract) {
                TransactionObject t = new TransactionObject();
                t.setId("t" + ++next);
                return t;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> answers.get(method.getName()));
    }
}
