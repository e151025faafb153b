/*
 * Tests network keys. genNetKeyTable writes a generator table (.ktb) and a node table (.ntb) for
 * one net. genEncKey derives a node's key from both tables, and installNetKey puts that key into a
 * storage file. The storage then encrypts and decrypts buffers either by its path or by its bytes
 * held in memory. Tables from different nets, or a node number beyond the table, make the calls
 * throw BicryptException. A separate test loads a raw 32-byte buffer as a secret key without
 * opening a context.
 */
package ru.galtelin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

/** Сетевые ключи от генераторной таблицы до шифрования ключом хранилища. */
class NetKeyTest {

    private static final Bicrypt api = new Bicrypt();
    private static final byte[] DATA = "Сообщение ноде 2".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void load() throws Exception {
        api.loadLibrary("");
    }

    /** Генераторная таблица и таблица нод сети net на count нод в каталоге dir. */
    private static byte[][] tables(BicryptContext ctx, Path dir, int net, int count) throws Exception {
        // Names come from the net number, so net 7 gives 7.ktb and 7.ntb. install reads net.ntb by
        // the same rule, so tables must run first for that net in the same directory.
        Path k = dir.resolve(net + ".ktb");
        Path n = dir.resolve(net + ".ntb");
        ctx.genNetKeyTable(k.toString(), n.toString(), net, count);
        // Index 0 holds the generator table bytes and index 1 the node table bytes; genEncKey
        // takes them in that order.
        return new byte[][]{Files.readAllBytes(k), Files.readAllBytes(n)};
    }

    /** Ключ ноды, установленный в хранилище; путь хранилища. */
    private static String install(BicryptContext ctx, Path dir, byte[][] t, int net, int node) throws Exception {
        // For net 7, node 2 the names are 7_2.key and 7_2.stg, so several nodes can live in one
        // directory.
        String key = dir.resolve(net + "_" + node + ".key").toString();
        String storage = dir.resolve(net + "_" + node + ".stg").toString();
        ctx.genEncKey(net, node, t[0], t[1], key);
        ctx.installNetKey(key, dir.resolve(net + ".ntb").toString(), storage);
        return storage;
    }

    @Test
    void nodeKeyEncryptsByStorageFileAndBuffer(@TempDir Path dir) throws Exception {
        BicryptContext ctx = new BicryptContext(KeyStorageType.FileSystem);
        byte[][] t = tables(ctx, dir, 7, 3);
        String storage = install(ctx, dir, t, 7, 2);
        // The storage bytes are read once, so the in-buffer variants below use exactly the key the
        // path variants use.
        byte[] stored = Files.readAllBytes(Path.of(storage));

        // Each of the four file and buffer pairings must round-trip, which shows that the path and
        // the bytes give the same key.
        byte[] enc = ctx.encryptBufferByStorageKey(DATA, storage);
        assertArrayEquals(DATA, ctx.decryptBufferByStorageKey(enc, storage));
        assertArrayEquals(DATA, ctx.decryptBufferByStorageKeyInBuffer(enc, stored));
        assertArrayEquals(DATA, ctx.decryptBufferByStorageKey(ctx.encryptBufferByStorageKeyInBuffer(DATA, stored),
                storage));

        // Ключ другой ноды той же сети - другой ключ.
        String other = install(ctx, dir, t, 7, 3);
        // Node 3's key differs from node 2's, so decrypting node 2's ciphertext fails with
        // ERR_BAD_CRYP instead of returning wrong data.
        assertEquals(BicryptError.ERR_BAD_CRYP.value(), assertThrows(BicryptException.class,
                () -> ctx.decryptBufferByStorageKey(enc, other)).getError());
        ctx.close();
    }

    @Test
    void rawKeyBufferLoadsWithoutSession() throws Exception {
        // 32 random bytes are the raw key material.
        byte[] raw = api.get32Random();
        long key = api.loadNetBuf(0, raw);
        byte[] enc = api.encryptBuffer(key, DATA);
        api.closeSecretKey(key);
        // Reloading the same bytes after the first handle is closed gives a key that decrypts the
        // earlier ciphertext, so the key depends only on the buffer.
        long again = api.loadNetBuf(0, raw);
        assertArrayEquals(DATA, api.decryptBuffer(again, enc));
        api.closeSecretKey(again);
        // A 31-byte buffer is refused with ERR_NET_KEY.
        assertEquals(BicryptError.ERR_NET_KEY.value(), assertThrows(BicryptException.class,
                () -> api.loadNetBuf(0, new byte[31])).getError());
    }

    @Test
    void foreignTablesAndNodesRefused(@TempDir Path dir) throws Exception {
        BicryptContext ctx = new BicryptContext(KeyStorageType.FileSystem);
        byte[][] t = tables(ctx, dir, 7, 3);
        byte[][] u = tables(ctx, dir, 8, 3);
        String key = dir.resolve("n.key").toString();
        // Node 4 lies outside tables built for 3 nodes.
        assertThrows(BicryptException.class, () -> ctx.genEncKey(7, 4, t[0], t[1], key));
        // Net 8 does not match tables built for net 7.
        assertThrows(BicryptException.class, () -> ctx.genEncKey(8, 1, t[0], t[1], key));
        // A net 7 generator table paired with net 8's node table gives ERR_NET_KEY.
        assertEquals(BicryptError.ERR_NET_KEY.value(), assertThrows(BicryptException.class,
                () -> ctx.genEncKey(7, 1, t[0], u[1], key)).getError());
        ctx.genEncKey(7, 1, t[0], t[1], key);
        // Installing a net 7 key against net 8's node table fails, so storage s is never made
        // valid and the encryption that follows must throw.
        assertEquals(BicryptError.ERR_NET_KEY.value(), assertThrows(BicryptException.class,
                () -> ctx.installNetKey(key, dir.resolve("8.ntb").toString(), dir.resolve("s").toString())).getError());
        assertThrows(BicryptException.class, () -> ctx.encryptBufferByStorageKey(DATA, dir.resolve("s").toString()));
        ctx.close();
    }
}
