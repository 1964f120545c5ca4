/*
 * Drives BlockChainDataSynchronize.sync() against a loopback socket that accepts connections but
 * never answers. The first round ends when the socket is closed, after which a fresh sync() must
 * return within ten seconds. The second round ends when DataQueryClient.dispose() is called while
 * the same port is bound again.
 */
package org.brivobex.data.consumer.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.brivobex.data.consumer.DataQueryClient;
import org.junit.jupiter.api.Test;

/**
 * sync() against a node that never answers: the round waits on it until the node goes away.
 */
class BlockChainDataSynchronizeTest {

    private static final String wif = "5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3";

    @Test
    void syncReturnsAfterAFailedRoundAndOnShutdown() throws Exception {
        // Port 0 picks a free port, which is bound again later for the second round.
        ServerSocket node = silentNode(0);
        int port = node.getLocalPort();
        String url = "http://127.0.0.1:" + port;
        BlockChainDataSynchronize synchronize = BlockChainDataSynchronize.defaultSynchronize(
                DataQueryClient.newProtocol("consumer1", wif, url + "/wallet", url + "/message").setContractUri(url));
        Thread first = started(synchronize);
        Thread.sleep(300);
        // the node goes away: the round in progress fails, and the next one as well
        node.close();
        first.join(5000);
        assertFalse(first.isAlive());
        // Runs on the test thread now that the node is gone. assertTimeoutPreemptively aborts it
        // if it blocks past ten seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), synchronize::sync);

        ServerSocket again = silentNode(port);
        try {
            Thread blocked = started(synchronize);
            Thread.sleep(300);
            DataQueryClient.dispose();
            blocked.join(3000);
            assertFalse(blocked.isAlive());
        } finally {
            again.close();
        }
    }

    /**
     * The socket is bound but never accepts. Connections wait in its backlog and reads get no
     * reply. setReuseAddress allows the port to be bound again right after close.
     */
    private static ServerSocket silentNode(int port) throws Exception {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return socket;
    }

    private static Thread started(BlockChainDataSynchronize synchronize) {
        Thread thread = new Thread(synchronize::sync);
        // A daemon thread, so a sync still stuck after the join timeout does not keep the JVM
        // running.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
