package org.brivobex.eos.rpc;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import org.brivobex.eos.domain.transaction.Action;
import org.brivobex.eos.domain.transaction.Authorizer;
import org.brivobex.eos.domain.transaction.UnSignTransaction;

/**
 * EOS交易二进制打包。
 * Layout: uint32 expiration (seconds), uint16 ref_block_num, uint32 ref_block_prefix, varuint32
 * max_net_usage_words, uint8 max_cpu_usage_ms, varuint32 delay_sec, context-free actions, actions,
 * extensions; an action is uint64 account, uint64 name, its authorizers (uint64 actor, uint64
 * permission) and its data bytes. Little-endian; vectors and bytes are prefixed by a varuint32
 * length; names use the EOS base-32 name encoding.
 */
final class TransactionSerializer {

    private static final String nameSymbols = ".12345abcdefghijklmnopqrstuvwxyz";

    private static final int maxNameLength = 13;

    private TransactionSerializer() {
    }

    static byte[] serialize(UnSignTransaction transaction) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeUint32(out, transaction.getExpiration().getTime() / 1000);
        writeUint16(out, transaction.getRefBlockNum());
        writeUint32(out, transaction.getRefBlockPrefix());
        // max_net_usage_words, max_cpu_usage_ms and delay_sec are all left at 0.
        writeVarUint32(out, 0);
        out.write(0);
        writeVarUint32(out, 0);
        // No context-free actions.
        writeVarUint32(out, 0);
        writeActions(out, transaction.getActions());
        // No extensions.
        writeVarUint32(out, 0);
        return out.toByteArray();
    }

    private static void writeActions(ByteArrayOutputStream out, List<Action> actions) {
        if (Objects.isNull(actions)) {
            writeVarUint32(out, 0);
            return;
        }
        writeVarUint32(out, actions.size());
        actions.forEach(a -> writeAction(out, a));
    }

    private static void writeAction(ByteArrayOutputStream out, Action action) {
        writeName(out, action.getAccount());
        writeName(out, action.getName());

        List<Authorizer> auths = action.getAuthorization();
        if (Objects.isNull(auths)) {
            writeVarUint32(out, 0);
        } else {
            writeVarUint32(out, auths.size());
            auths.forEach(a -> {
                writeName(out, a.getActor());
                writeName(out, a.getPermission());
            });
        }

        byte[] data = Objects.isNull(action.getData())
                ? new byte[0]
                : HexFormat.of().parseHex(action.getData());
        writeVarUint32(out, data.length);
        out.writeBytes(data);
    }

    /**
     * For example "eosio" gives 0x5530ea0000000000. Up to 12 characters of
     * ".12345abcdefghijklmnopqrstuvwxyz" take 5 bits each from the top; a 13th takes the low 4 bits.
     */
    static long encodeName(String name) {
        if (Objects.isNull(name) || name.length() > maxNameLength) {
            throw new IllegalArgumentException("invalid eos name: " + name);
        }

        long value = 0;
        for (int i = 0; i < name.length(); i++) {
            long c = nameSymbols.indexOf(name.charAt(i));
            if (0 > c || (12 == i && c > 0x0f)) {
                throw new IllegalArgumentException("invalid eos name: " + name);
            }
            if (12 > i) {
                value |= c << (64 - 5 * (i + 1));
            } else {
                value |= c;
            }
        }
        return value;
    }

    private static void writeName(ByteArrayOutputStream out, String name) {
        long value = encodeName(name);
        for (int i = 0; i < 8; i++) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void writeUint16(ByteArrayOutputStream out, long value) {
        out.write((int) value);
        out.write((int) (value >>> 8));
    }

    private static void writeUint32(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 4; i++) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void writeVarUint32(ByteArrayOutputStream out, long value) {
        long v = value & 0xFFFFFFFFL;
        do {
            int b = (int) (v & 0x7f);
            v >>>= 7;
            out.write(0 == v ? b : b | 0x80);
        } while (0 != v);
    }
}
