package org.brivobex.eos.rpc;

import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;

import org.brivobex.eos.domain.account.Account;
import org.brivobex.eos.domain.chain.ChainInfo;
import org.brivobex.eos.domain.table.TableRow;
import org.brivobex.eos.domain.table.TableRowResult;
import org.brivobex.eos.domain.transaction.Action;
import org.brivobex.eos.domain.transaction.SignedTransaction;
import org.brivobex.eos.domain.transaction.UnSignTransaction;
import org.brivobex.eos.rpc.api.EosApi;
import org.brivobex.eos.utils.SignatureUtil;

/**
 * 默认EOS客户端。
 * Each built transaction carries one action, takes the node's head block as its reference block and
 * keeps the chain id for signing.
 */
public class DefaultEosClient implements EosClient {

    /**
     * 默认有效期 60 秒。
     */
    private static final long defaultExpirationMillis = 60 * 1000L;

    /**
     * Stands for the digest of the context-free data, which a transaction built here never has.
     */
    private static final byte[] emptyContextFreeDigest = new byte[32];

    private final EosApi api;

    public DefaultEosClient(EosApi api) {
        this.api = api;
    }

    @Override
    public TableRowResult getTableRow(TableRow tableRow) {
        return api.getTableRows(tableRow);
    }

    @Override
    public Account getAccount(String accountName) {
        return api.getAccount(accountName);
    }

    /**
     * The packed parameters are written into the given action.
     */
    @Override
    public UnSignTransaction invokeContract(Action action, Map<String, Object> data) {
        action.setData(api.abiJsonToBin(action.getAccount(), action.getName(), data));

        ChainInfo info = api.getChainInfo();

        UnSignTransaction transaction = new UnSignTransaction();
        transaction.setChainId(info.getChainId());
        transaction.setExpiration(new Date(System.currentTimeMillis() + defaultExpirationMillis));
        transaction.setRefBlockNum((int) (info.getHeadBlockNum() & 0xFFFF));
        transaction.setRefBlockPrefix(resolveRefBlockPrefix(info.getHeadBlockId()));
        transaction.setActions(Collections.singletonList(action));
        return transaction;
    }

    @Override
    public String invokeContract(Action action, Map<String, Object> data, String privateKey) {
        UnSignTransaction transaction = invokeContract(action, data);
        return api.pushTransaction(signTransactionLocally(transaction, privateKey));
    }

    @Override
    public SignedTransaction signTransactionLocally(UnSignTransaction transaction, String privateKey) {
        byte[] packed = TransactionSerializer.serialize(transaction);

        SignedTransaction signed = new SignedTransaction();
        signed.setSignatures(Collections.singletonList(sign(privateKey, transaction.getChainId(), packed)));
        signed.setPackedTrx(HexFormat.of().formatHex(packed));
        return signed;
    }

    /**
     * SignatureUtil hashes chain id + packed transaction + 32 zero bytes with SHA-256 and signs the
     * digest. A key it cannot use is an IllegalArgumentException.
     */
    private String sign(String privateKey, String chainId, byte[] packed) {
        byte[] chain = HexFormat.of().parseHex(chainId);
        byte[] data = new byte[chain.length + packed.length + emptyContextFreeDigest.length];
        System.arraycopy(chain, 0, data, 0, chain.length);
        System.arraycopy(packed, 0, data, chain.length, packed.length);
        System.arraycopy(emptyContextFreeDigest, 0, data, chain.length + packed.length, emptyContextFreeDigest.length);
        try {
            return SignatureUtil.sign(privateKey, data);
        } catch (Exception cause) {
            throw new IllegalArgumentException("sign transaction failed", cause);
        }
    }

    /**
     * Little-endian uint32 of bytes 8 to 11 of the block id.
     */
    private long resolveRefBlockPrefix(String headBlockId) {
        byte[] id = HexFormat.of().parseHex(headBlockId);
        return (id[8] & 0xFFL)
                | (id[9] & 0xFFL) << 8
                | (id[10] & 0xFFL) << 16
                | (id[11] & 0xFFL) << 24;
    }
}
