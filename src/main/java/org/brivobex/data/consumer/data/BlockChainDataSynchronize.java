package org.brivobex.data.consumer.data;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.brivobex.core.blockchain.BlockChainDataContext;
import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.extra.DataContractExtResolving;
import org.brivobex.core.transaction.Transaction;
import org.brivobex.core.transaction.TransactionPublisher;
import org.brivobex.data.consumer.DataQueryProtocol;
import org.brivobex.data.consumer.exceptions.BlockChainSynchronizeUnavailableException;
import org.brivobex.eos.EosDataContext;
import org.brivobex.eos.EosTransactionPublisher;
import org.brivobex.utils.DateUtils;
import org.brivobex.utils.StringUtils;
import org.brivobex.utils.async.AsyncServerBuilder;
import org.brivobex.utils.async.NonBlockingAsyncServer;
import org.brivobex.utils.async.NonBlockingObject;
import org.brivobex.utils.async.TaskDispatcherServer;

/**
 * Background worker that repeatedly pulls this account's data contracts and their published
 * transactions into the two streams. A single shared instance is created through
 * defaultSynchronize(DataQueryProtocol).
 */
public final class BlockChainDataSynchronize extends NonBlockingAsyncServer
        implements AsyncServerBuilder {

    private static BlockChainDataSynchronize instance;

    /**
     * Five minutes in milliseconds (300000).
     */
    private static final int defaultInterval = 5 * 60 * 1000;

    private final DataContractStream contractStream;
    private final TransactionStream transactionStream;
    private final BlockChainDataContext dataContext;
    private final ReentrantLock syncLocker;
    private final Condition nextWaiter;
    private final Condition working;
    private final NextSignal nextSignal;
    private final long interval;
    private final String account;
    private final DataContractExtResolving extResolving;

    /**
     * True only while the worker is parked in waitNext; onShutdown() checks it to decide whether
     * to signal nextWaiter.
     */
    private volatile boolean waiting;
    private volatile boolean exited;

    /**
     * Rounds ended so far, and whether sync() asked for a round since the last one ended; both
     * change under syncLocker, so a sync() that comes before the worker parks is not lost.
     */
    private volatile long rounds;
    private boolean requested;

    /**
     * Throws until the protocol overload has created the instance.
     */
    public static BlockChainDataSynchronize defaultSynchronize() {
        if (Objects.isNull(instance))
            throw new BlockChainSynchronizeUnavailableException();
        return instance;
    }

    /**
     * The first caller's protocol fixes account, key and host for the life of the instance;
     * protocols passed on later calls are ignored.
     */
    public static BlockChainDataSynchronize defaultSynchronize(DataQueryProtocol protocol) {
        if (Objects.isNull(instance)) {
            synchronized (BlockChainDataSynchronize.class) {
                if (Objects.isNull(instance)) {
                    instance = newInstance(protocol);
                    TaskDispatcherServer.newTask(instance);
                }
            }
        }
        return instance;
    }

    private static BlockChainDataSynchronize newInstance(DataQueryProtocol protocol) {
        String acc = protocol.getAccountName();
        String key = protocol.getAccountPrivateKey();
        String host = protocol.getContractUri();
        TransactionPublisher tp = new EosTransactionPublisher(acc, key, host);
        TransactionStream ts = new SimpleTransactionStream(tp);
        DataContractStream cs = new SimpleDataContractStream();
        BlockChainDataContext ctx = new EosDataContext(acc, host);
        return new BlockChainDataSynchronize(acc, cs, ts, ctx, protocol.getContractExtResolving());
    }

    private final class NextSignal implements NonBlockingObject {
    }

    private BlockChainDataSynchronize(
            String account,
            DataContractStream contractStream,
            TransactionStream transactionStream,
            BlockChainDataContext dataContext,
            DataContractExtResolving extResolving) {
        this(account, contractStream, transactionStream, dataContext, extResolving, defaultInterval);
    }

    private BlockChainDataSynchronize(
            String account,
            DataContractStream contractStream,
            TransactionStream transactionStream,
            BlockChainDataContext dataContext,
            DataContractExtResolving extResolving,
            long interval) {

        this.contractStream = contractStream;
        this.transactionStream = transactionStream;
        this.dataContext = dataContext;
        this.interval = interval;
        this.account = account;
        this.syncLocker = new ReentrantLock(false);
        this.nextWaiter = syncLocker.newCondition();
        this.working = syncLocker.newCondition();
        this.nextSignal = new NextSignal();
        this.waiting = false;
        this.exited = false;
        this.extResolving = extResolving;
        // Queues the first round so that synchronization starts as soon as the task runs.
        doNext();
    }

    public DataContractStream getContractStream() {
        return contractStream;
    }

    public TransactionStream getTransactionStream() {
        return transactionStream;
    }

    public BlockChainDataContext getDataContext() {
        return dataContext;
    }

    private void doNext() {
        append(nextSignal);
    }

    // Wakes the idle worker, if any, and blocks until the next synchronization round completes.
    void sync() {
        if (exited)
            return;
        final long round = rounds;
        releaseNextWait();
        waitingForDone(round);
    }

    private void releaseNextWait() {
        syncLocker.lock();
        try {
            requested = true;
            nextWaiter.signal();
        } finally {
            syncLocker.unlock();
        }
    }

    private void waitingForDone(long round) {
        syncLocker.lock();
        try {
            // Ignores interrupts and returns once a round has ended after the given count was
            // read, so the caller waits for the round in progress or the next one, or on shutdown.
            while (round == rounds && !exited)
                working.awaitUninterruptibly();
        } finally {
            syncLocker.unlock();
        }
    }

    @Override
    protected void onShutdown() {
        super.onShutdown();
        // Set before clearing and signalling, so a woken worker sees it and stops instead of
        // queueing another round.
        exited = true;
        onClear();
        if (waiting)
            releaseNextWait();
        // Wakes the sync() callers still waiting for a round that will not come.
        releaseWorking();
    }

    @Override
    protected void process(final NonBlockingObject object) {

        final long start = DateUtils.unixMill();

        // processNext always returns true, so every round is followed by the wait.
        if (processNext(object)) {
            // Sleep for the rest of the interval unless woken by sync() or shutdown.
            long elapsed = DateUtils.unixMill() - start;
            // Example: with interval 300000 and a round of 120000 ms, the worker sleeps 180000 ms.
            // A round longer than the interval skips the sleep.
            long rest = interval - elapsed;
            if (0 < rest && !exited) {
                waiting = true;
                waitNext(rest);
                waiting = false;
            }
            if (exited)
                return;
        }
        // Re-queues the signal so rounds continue until shutdown.
        doNext();
    }

    private void waitNext(long timeout) {
        syncLocker.lock();
        try {
            // Ends on timeout, on a signal from sync() or shutdown, or on interrupt; all three
            // cases proceed the same way. A sync() asked for since the last round skips the wait.
            if (!requested)
                nextWaiter.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return;
        } finally {
            syncLocker.unlock();
        }
    }

    private boolean processNext(final NonBlockingObject object) {
        try {
            if (object instanceof NextSignal) {
                final String[] arr = dataContext.getDataContracts(account);
                Arrays.stream(arr).filter(StringUtils::isNotNullOrEmpty).forEach(this::processContract);
            }
        } catch (RuntimeException cause) {
            // A failed round (e.g. the node is unreachable) is followed by the next one as usual.
        } finally {
            // Signalled in finally so that sync() callers wake even when fetching throws.
            releaseWorking();
        }
        return true;
    }

    private void releaseWorking() {
        syncLocker.lock();
        try {
            // Wakes every blocked sync() caller: each waits for any round that ends after it asked.
            rounds++;
            requested = false;
            working.signalAll();
        } finally {
            syncLocker.unlock();
        }
    }

    private void processContract(String contractAccount) {
        final DataContract c = dataContext.getDataContract(contractAccount, this.extResolving);
        // Contracts that cannot be resolved are skipped without error.
        if (Objects.isNull(c))
            return;
        contractStream.write(c);
        processTransaction(c);
    }

    private void processTransaction(DataContract contract) {
        final Transaction[] arr = dataContext.getPublished(account, contract);
        Arrays.stream(arr).filter(Objects::nonNull).forEach(transactionStream::write);
    }

}
