/*
 * Reads one contract and runs one plain query against services under a single base url. It builds
 * a query protocol for account consumer1 and points it at the chain, RPC and extension endpoints.
 * It then prints the contract's code, name and producer accounts, and the rows returned for city
 * 北京.
 */
package org.brivobex.example;

import java.util.Arrays;
import java.util.Collections;

import org.brivobex.core.contract.DataContract;
import org.brivobex.core.contract.DataProducer;
import org.brivobex.core.contract.extra.DefaultDataContractExtResolving;
import org.brivobex.data.consumer.DataQueryClient;
import org.brivobex.data.consumer.DataQueryProtocol;

/**
 * 示例：对着 stubs/ 的替身服务读取合约并执行一次普通查询。
 * The base url of the stand-ins is the system property standins.base (default http://127.0.0.1:18080).
 */
public final class Example {

    public static void main(String[] args) {
        String base = System.getProperty("standins.base", "http://127.0.0.1:18080");
        DataQueryProtocol protocol = DataQueryClient.newProtocol("consumer1",
                "5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3", base + "/wallet", base + "/message");
        // The extension resolver takes the protocol's own request token, so it can only be set
        // after newProtocol returns.
        protocol.setContractUri(base + "/chain")
                .setRpcServiceUrl(base + "/rpc")
                .setContractExtResolving(new DefaultDataContractExtResolving(protocol.getRequestToken(), base + "/ext"));
        try {
            DataContract contract = protocol.getContract("ct.plain");
            System.out.println("contract: " + contract.getCode() + " " + contract.getName() + ", producers: "
                    + Arrays.toString(Arrays.stream(contract.getProducers()).map(DataProducer::getAccount).toArray()));
            Object result = protocol.query("ct.plain", null, Collections.singletonMap("city", "北京"));
            System.out.println("query city=北京: " + Arrays.deepToString((Object[]) result));
        } finally {
            // Placed in finally so the shared dispatcher is shut down even when getContract or
            // query throws.
            DataQueryClient.dispose();
        }
    }
}
