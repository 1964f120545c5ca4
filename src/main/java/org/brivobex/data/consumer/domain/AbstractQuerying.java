/*
 * Runs one data query against each producer of a contract, each on its own worker thread, and
 * merges the answers. query picks the producers and creates one Invoker per producer over a single
 * shared lock. It starts each invoker, then hands them all to the subclass's doneQuery, which
 * collects the outcomes through getResult. Each Invoker builds the endpoint URL, obtains or
 * creates a transaction, posts a signed QueryArgument as JSON and passes the response through
 * parseResult, retrying on selected error codes. Subclasses supply the parameters, route, response
 * type, merge step and querying type.
 */
package org.brivobex.data.consumer.domain;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.brivobex.core.BizStatus;
import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.contract.DataProducerObject;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.core.transaction.TransactionIdentityBuilder;
import org.brivobex.core.transaction.TransactionObject;
import org.brivobex.core.transaction.TransactionPublishReportObject;
import org.brivobex.core.transaction.TransactionService;
import org.brivobex.data.consumer.DataQueryProtocol;
import org.brivobex.data.consumer.exceptions.DataProducerNotFoundException;
import org.brivobex.data.consumer.exceptions.InvalidCreditConsumerException;
import org.brivobex.data.consumer.exceptions.QueryingException;
import org.brivobex.data.consumer.rpc.ConsumerRpcServiceFactory;
import org.brivobex.eos.domain.table.Row;
import org.brivobex.eos.domain.table.TableRow;
import org.brivobex.eos.domain.transaction.Action;
import org.brivobex.eos.domain.transaction.Authorizer;
import org.brivobex.eos.domain.transaction.SignedTransaction;
import org.brivobex.eos.domain.transaction.UnSignTransaction;
import org.brivobex.eos.rpc.DefaultEosClient;
import org.brivobex.eos.rpc.api.EosApiImpl;
import org.brivobex.eos.utils.SignatureUtil;
import org.brivobex.utils.DateUtils;
import org.brivobex.utils.JsonUtils;
import org.brivobex.utils.StringUtils;
import org.brivobex.utils.UrlUtils;
import org.brivobex.utils.exception.BaseException;
import org.brivobex.utils.exception.TransferException;
import org.brivobex.utils.http.HttpClient;
import org.brivobex.utils.log.Logger;

abstract class AbstractQuerying<Data, Result> implements Querying<Result> {

    /**
     * Runs the call to one producer on its own thread and lets another thread block until the
     * outcome is ready. done, result and error are written only while the shared lock is held.
     */
    static final class Invoker<Data, Result> {
        /**
         * Failures with these codes are retried with the same transaction. Codes in
         * removeStatusCodes are retried with a fresh transaction, and any other code ends the
         * call.
         */
        private static final String[] retryStatusCodes = {"2002000"};
        private static final String[] removeStatusCodes = {"2002001"};

        /**
         * Shared by every invoker of one query call. Each worker holds it for its whole request,
         * so the producer calls of one query run one at a time, while each invoker keeps its own
         * condition.
         */
        private final ReentrantLock locker;
        private final Condition waiter;
        private final DataProducer producer;
        private final AbstractQuerying<Data, Result> querying;
        private boolean done;
        private Transaction transaction;
        private Data result;
        private Exception error;

        Invoker(ReentrantLock locker,
                DataProducer producer,
                AbstractQuerying<Data, Result> querying) {
            this.locker = locker;
            this.waiter = locker.newCondition();
            this.producer = producer;
            this.querying = querying;
            this.result = null;
            this.error = null;
            this.done = false;
        }

        DataProducer getProducer() {
            return producer;
        }

        Transaction getTransaction() {
            return transaction;
        }

        /**
         * Blocks without reacting to interrupts until the worker sets done, and the loop absorbs
         * spurious wakeups. Returns null when the call failed, in which case getError holds the
         * cause. error is written under the lock before done, so reading getError after this
         * returns sees it.
         */
        Data getResult() {
            this.locker.lock();
            try {
                while (!done) {
                    this.waiter.awaitUninterruptibly();
                }
                return result;
            } finally {
                this.locker.unlock();
            }
        }

        Exception getError() {
            return error;
        }

        /**
         * Starts the request on a fresh single-thread executor and returns at once. The worker
         * takes the lock and sends credit queries to tryInvokeCredit with the protocol's stored
         * credit transaction, and all other queries to tryInvoke. It then records either the
         * parsed data or the exception.
         */
        protected void invoke(DataContract contract, QueryContext context) {
            ExecutorService exec = Executors.newSingleThreadExecutor();
            Logger logger = context.getProtocol().getLogger();
            exec.execute(() -> {
                this.locker.lock();
                try {
                    DataQueryProtocol protocol = context.getProtocol();
                    String api = ensureProducerApi(context);

                    logger.info("[producer]    --> " + api);

                    if (QueryingType.typeCredit == protocol.getQueryType()) {
                        this.result = tryInvokeCredit(api, protocol.getCreditTransaction(), contract, context, 0);
                    } else {
                        this.result = tryInvoke(api, null, contract, context, 0);
                    }
                } catch (Exception cause) {
                    logger.error(cause);
                    this.error = cause;
                } finally {
                    // done is set and the waiter signalled before unlocking, so a thread in
                    // getResult wakes only after result or error is in place. The executor is shut
                    // down afterwards because it serves this single task.
                    try {
                        this.done = true;
                        this.waiter.signal();
                    } finally {
                        this.locker.unlock();
                    }
                    exec.shutdownNow();
                }
            });
        }

        private String ensureProducerApi(QueryContext context) {
            // Joins the producer's service URI, passed through UrlUtils.removeLastPathSymbol, with
            // the route from ensureApiRouter.
            return UrlUtils.removeLastPathSymbol(producer.getServiceUri())
                    + ensureApiRouter(context);
        }

        private String ensureApiRouter(QueryContext context) {
            // A route set on the protocol applies to every producer. Only when it is null or empty
            // does the subclass choose one per producer.
            String api = context.getProtocol().getApiRouter();
            if (StringUtils.isNullOrEmpty(api)) {
                return querying.resolveProducerApi(producer, context);
            }
            return api;
        }

        /**
         * Retries at most five times. The first call passes retries 0 and a retry is allowed while
         * retries is below 5, so attempts run with retries 0 through 5, six in all. Only
         * BaseException causes are retried, and only when hasRetry returns a transaction; other
         * exceptions are wrapped in QueryingException.
         */
        private Data tryInvoke(String api, Transaction transaction, DataContract contract, QueryContext context, int retries) {
            try {
                // On the first call transaction is null and one is looked up through the context.
                // On a retry, the transaction chosen by hasRetry has already been stored in the
                // field.
                transaction = ensureTransaction(transaction, contract, context);

                String queryString = querying.resolveQueryString(transaction, contract, context);
                String charset = context.getCharset();
                DataQueryProtocol protocol = context.getProtocol();
                String content = HttpClient.getConfig()
                        .setKeepAlive(false)
                        .setReadTimeOut(protocol.getHttpReadTimeoutMilli())
                        .setConnectTimeOut(protocol.getHttpConnectTimeoutMilli())
                        .setCharset(charset)
                        .post()
                        .getResponse(api, queryString.getBytes(charset))
                        .getContent();


                // parseResult turns every failure into a BaseException, so a non-ok response code
                // reaches the retry check below.
                return querying.parseResult(content, this, transaction, contract, context);
            } catch (Exception cause) {
                if (cause instanceof BaseException) {
                    BaseException err = (BaseException) cause;
                    if (5 > retries) {
                        Transaction retryTransaction = hasRetry(err, transaction, contract, context);
                        if (Objects.nonNull(retryTransaction)) {
                            retries++;
                            return tryInvoke(api, retryTransaction, contract, context, retries);
                        }
                    }
                    throw err;
                }
                throw new QueryingException(cause);
            }
        }

        /**
         * Uses the same request and retry rule as tryInvoke. The transaction comes from
         * ensureCreditTransaction outside the try, so a failure while creating it propagates
         * directly and is not retried.
         */
        private Data tryInvokeCredit(String api, Transaction transaction, DataContract contract, QueryContext context, int retries) {
            transaction = ensureCreditTransaction(transaction, contract, context);
            String queryString = querying.resolveQueryString(transaction, contract, context);
            String charset = context.getCharset();
            DataQueryProtocol protocol = context.getProtocol();
            String content = null;
            try {
                content = HttpClient.getConfig()
                        .setKeepAlive(false)
                        .setReadTimeOut(protocol.getHttpReadTimeoutMilli())
                        .setConnectTimeOut(protocol.getHttpConnectTimeoutMilli())
                        .setCharset(charset)
                        .post()
                        .getResponse(api, queryString.getBytes(charset))
                        .getContent();
                return querying.parseResult(content, this, transaction, contract, context);
            } catch (InvalidCreditConsumerException e) {
                throw e;
            } catch (Exception e) {
                if (e instanceof BaseException) {
                    BaseException err = (BaseException) e;
                    if (5 > retries) {
                        Transaction retryTransaction = hasRetry(err, transaction, contract, context);
                        if (Objects.nonNull(retryTransaction)) {
                            retries++;
                            return tryInvokeCredit(api, retryTransaction, contract, context, retries);
                        }
                    }
                    throw err;
                }
                throw new QueryingException(e);
            }
        }

        private Transaction ensureCreditTransaction(Transaction transaction, DataContract contract, QueryContext context) {
            // A transaction carrying an id is reused as is. Otherwise a new one is created and
            // stored in two places: on the protocol, where invoke reads the credit transaction for
            // the next invoker, and in this invoker's field.
            if (Objects.nonNull(transaction) && Objects.nonNull(transaction.getId())) {
                return transaction;
            }
            Transaction created = createCreditTransaction(contract, context);
            context.getProtocol().setCreditTransaction(created);
            this.transaction = created;
            return this.transaction;
        }

        /**
         * Builds the transaction, checks that the creator is an active participant and signs a
         * createorder contract action locally. It then uploads the signed action and the
         * transaction in a publish report and records the transaction id on the protocol. All of
         * this runs synchronously on the worker thread before the query itself is posted.
         */
        private Transaction createCreditTransaction(DataContract contract, QueryContext context) {
            TransactionObject trx = new TransactionObject();
            trx.setId(TransactionIdentityBuilder.defaultBuilder().build());
            String creator = context.getProtocol().getAccountName();
            // Drops the creator from the producer list, so the transaction never names its creator
            // as one of its own producers.
            DataProducerObject[] producers = Arrays.stream(contract.getProducers())
                    .filter(dataProducer -> !dataProducer.getAccount().equals(creator))
                    .map(dataProducer -> new DataProducerObject(dataProducer))
                    .toArray(DataProducerObject[]::new);
            trx.setProducers(producers);
            trx.setScope(contract.getCode());
            // Publish time is in milliseconds, unlike the unix-second timestamps used by the
            // message data and by QueryArgument.
            trx.setPublishTime(System.currentTimeMillis());
            trx.setTradeType((byte) 1);
            trx.setQuantity(1);
            trx.setCreator(creator);
            trx.setTransactionType(QueryingType.typeCredit);

            DefaultEosClient eosClient = new DefaultEosClient(new EosApiImpl(context.getProtocol().getContractUri()));

            String code = context.getProtocol().getContractId();

            // Reads the contract's participants table and keeps rows whose name equals the creator
            // and whose status is 1. If no row is left, InvalidCreditConsumerException is thrown
            // before anything is signed or uploaded.
            List<Row> rows = eosClient.getTableRow(new TableRow(code, code, "participants"))
                    .getRows()
                    .stream().filter(row -> creator.equals(row.get("name")))
                    .filter(row -> 1 == (Integer) row.get("status"))
                    .collect(Collectors.toList());
            if (rows.size() == 0) {
                throw new InvalidCreditConsumerException("需求方状态错误");
            }
            //调用合约接口
            Action action = new Action();
            action.setAccount(contract.getCode());
            action.setName("createorder");
            Authorizer authorizer = new Authorizer();
            authorizer.setActor(creator);
            authorizer.setPermission("active");
            List<Authorizer> authorization = new ArrayList<>();
            authorization.add(authorizer);
            action.setAuthorization(authorization);
            // The action is authorized by the creator's active permission and carries the new
            // transaction id as order_id, tying the contract order to the uploaded transaction.
            Map<String, Object> actionData = new HashMap<>();
            actionData.put("creator", creator);
            actionData.put("order_id", trx.getId());
            actionData.put("summary", "");
            UnSignTransaction unSignTransaction = eosClient.invokeContract(action, actionData);

            //设置有效期59分钟
            unSignTransaction.setExpiration(new Date(System.currentTimeMillis() + 3540000));
            // Signed with the account private key from the protocol. The signed transaction is
            // serialized into the report's action context rather than being sent from here.
            SignedTransaction signedTransaction = eosClient.signTransactionLocally(unSignTransaction, context.getProtocol().getAccountPrivateKey());

            ConsumerRpcServiceFactory factory = context.getProtocol().getClient().getFactory();
            TransactionService transactionService = factory.newInstance(TransactionService.class);

            TransactionPublishReportObject transactionPublishReport = new TransactionPublishReportObject();
            try {
                transactionPublishReport.setActionContext(JsonUtils.toString(signedTransaction));
            } catch (JsonProcessingException e) {
                // A serialization failure becomes an unchecked exception, which is not retried
                // because creation happens outside tryInvokeCredit's try.
                throw new RuntimeException(e);
            }
            transactionPublishReport.setTransaction(trx);
            transactionPublishReport.setFrom(creator);
            transactionPublishReport.setTimestamp(System.currentTimeMillis());
            transactionService.upload(transactionPublishReport);
            context.getProtocol().setTransactionId(trx.getId());
            return trx;
        }

        /**
         * Returns the transaction to retry with, or null to stop retrying. Codes in the retry list
         * keep the current transaction.
         */
        private Transaction hasRetry(BaseException cause, Transaction transaction, DataContract contract, QueryContext context) {
            String code = cause.getCode();
            if (Arrays.stream(retryStatusCodes).anyMatch(c -> c.equals(code))) {
                return transaction;
            }
            if (Arrays.stream(removeStatusCodes).anyMatch(c -> c.equals(code))) {
                // Codes in the remove list hand the failed transaction back to the context before
                // a new one is requested; a credit query gets a new credit transaction.
                context.doneTransaction(transaction);
                if (QueryingType.typeCredit == context.getProtocol().getQueryType()) {
                    return ensureCreditTransaction(null, contract, context);
                }
                return ensureTransaction(null, contract, context);
            }
            return null;
        }

        private Transaction ensureTransaction(Transaction transaction, DataContract contract, QueryContext context) {
            // Only a null argument triggers a lookup through the context by querying type,
            // producer and contract. The stored field is returned either way.
            if (Objects.isNull(transaction)) {
                this.transaction = context.getTransaction(querying.getQueryingType(), producer, contract);
            }

            return this.transaction;
        }

    }

    /**
     * JSON body posted to a producer. s is assigned last because the signature covers queryId,
     * contractId, transactionId, creator and tt, which must already be set. mode and parameters
     * are sent but not signed.
     */
    protected final class QueryArgument {
        private final String queryId;
        private final String contractId;
        private final String transactionId;
        private final byte mode;
        private final String creator;
        /**
         * Unix seconds at construction, signed as its decimal string.
         */
        private final long tt;
        private final String s;
        private final Object parameters;

        QueryArgument(Object data, Transaction transaction, DataContract contract, QueryContext context) {
            this.queryId = context.getQueryId();
            this.contractId = contract.getCode();
            this.transactionId = transaction.getId();
            this.mode = transaction.getTradeType();
            this.creator = context.getProtocol().getAccountName();
            this.tt = DateUtils.unixSec();
            this.parameters = data;
            this.s = signature(context);
        }

        private String signature(QueryContext context) {
            try {
                return SignatureUtil.sign(
                        context.getProtocol().getAccountPrivateKey(),
                        context.getCharset(),
                        queryId,
                        contractId,
                        transactionId,
                        creator,
                        String.valueOf(tt)
                );
            } catch (Exception cause) {
                // Any signing failure becomes a QueryingException, so callers only see a
                // BaseException.
                throw new QueryingException(cause);
            }
        }

        public String getQueryId() {
            return queryId;
        }

        public String getContractId() {
            return contractId;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public byte getMode() {
            return mode;
        }

        public String getCreator() {
            return creator;
        }

        public long getTt() {
            return tt;
        }

        public String getS() {
            return s;
        }

        public Object getParameters() {
            return parameters;
        }
    }

    /**
     * Response envelope. Subclasses bind data to a concrete type through getQueryResultType so
     * JsonUtils can build it. A code that does not match BizStatus.ok makes parseResult throw a
     * TransferException carrying the response code and message.
     */
    abstract static class QueryResult<Data> {
        public int code = -1;
        public String message;
        public Data data;

        boolean isOk() {
            return code == BizStatus.ok.getCode();
        }
    }


    @Override
    public final Result query(DataContract contract, QueryContext context) {
        DataProducer[] producers = resolveProducers(contract, context);
        if (Objects.isNull(producers)) {
            throw new DataProducerNotFoundException();
        }

        // One non-fair lock for the whole call, shared by all of its invokers.
        ReentrantLock lock = new ReentrantLock(false);
        Invoker<Data, Result>[] invokers = Arrays.stream(producers)
                .map(p -> new Invoker<Data, Result>(lock, p, this))
                .toArray(Invoker[]::new);

        Arrays.stream(invokers).forEach(invoker -> invoker.invoke(contract, context));

        return doneQuery(invokers, contract, context);
    }

    /**
     * Without a filter on the protocol, the contract's own array is returned. With a filter, a new
     * array of the matching producers is returned.
     */
    protected DataProducer[] resolveProducers(DataContract contract, QueryContext context) {
        DataProducer[] arr = contract.getProducers();
        Predicate<DataProducer> predicate = context.getProtocol().getDataProducerFilter();
        if (Objects.isNull(predicate)) {
            return arr;
        }
        return Arrays.stream(arr)
                .filter(predicate)
                .toArray(DataProducer[]::new);
    }

    /**
     * Wraps the subclass's parameters in a QueryArgument and serializes it. Any failure surfaces
     * as a BaseException.
     */
    private String resolveQueryString(Transaction transaction, DataContract contract, QueryContext context) {
        try {
            Object para = resolveQueryParameter(transaction, contract, context);
            QueryArgument arg = new QueryArgument(para, transaction, contract, context);
            return JsonUtils.toString(arg);
        } catch (Exception cause) {
            throw ensureException(cause);
        }
    }

    private BaseException ensureException(Exception cause) {
        if (cause instanceof BaseException) {
            return (BaseException) cause;
        }
        return new QueryingException(cause);
    }

    protected abstract Object resolveQueryParameter(Transaction transaction, DataContract contract, QueryContext context);

    protected abstract String resolveProducerApi(DataProducer producer, QueryContext context);

    /**
     * Parses in two stages: the envelope is read into the subclass's result type, a non-ok code
     * raises TransferException, and the data part goes to the overridable hook. Every failure
     * leaves as a BaseException, which is what tryInvoke checks before retrying.
     */
    private Data parseResult(String content, Invoker<Data, Result> invoker, Transaction transaction, DataContract contract, QueryContext context) {
        try {
            QueryResult queryResult = JsonUtils.toObject(content, getQueryResultType());
            if (!queryResult.isOk()) {
                throw new TransferException(queryResult.code, queryResult.message);
            }
            return parseResult(queryResult.data, invoker, transaction, contract, context);
        } catch (Exception cause) {
            throw ensureException(cause);
        }
    }

    /**
     * The default hook is an unchecked cast of the envelope data. Subclasses override it to
     * interpret the data and receive the invoker so they can use its producer.
     */
    protected Data parseResult(Object data, Invoker<Data, Result> invoker, Transaction transaction, DataContract contract, QueryContext context) {
        return (Data) data;
    }

    protected abstract Class<? extends QueryResult> getQueryResultType();

    /**
     * Receives every started invoker. Implementations collect outcomes through getResult, which
     * blocks until that worker finishes.
     */
    protected abstract Result doneQuery(Invoker<Data, Result>[] invokers, DataContract contract, QueryContext context);

    protected abstract byte getQueryingType();
}
