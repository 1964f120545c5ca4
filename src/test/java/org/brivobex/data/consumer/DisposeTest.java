/*
 * Checks that a new protocol's first contract fetch starts two named background threads, and that
 * DataQueryClient.dispose() ends both. It finds them by listing the live threads whose names start
 * with "async-".
 */
package org.brivobex.data.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;

import org.brivobex.stubs.StandIns;
import org.junit.jupiter.api.Test;

class DisposeTest {

    @Test
    void disposeEndsTheSynchronizerAndUploaderThreads() throws Exception {
        StandIns standIns = StandIns.start(0);
        try {
            String base = standIns.base();
            DataQueryClient.newProtocol("consumer1", DataQueryJobsTest.wif, base + "/wallet", base + "/message")
                    .setContractUri(base + "/chain").getContract("ct.plain");
            Set<String> workers = Set.of("async-BlockChainDataSynchronize", "async-SimpleMessageUploader");
            assertEquals(workers, workers());
            DataQueryClient.dispose();
            assertEquals(Set.of(), workers());
        } finally {
            standIns.stop();
        }
    }

    /**
     * Matching is by name prefix, so any other live "async-" thread in the JVM would break the
     * equality.
     */
    private static Set<String> workers() {
        return Thread.getAllStackTraces().keySet().stream().filter(Thread::isAlive).map(Thread::getName)
                .filter(n -> n.startsWith("async-")).collect(Collectors.toSet());
    }
}
