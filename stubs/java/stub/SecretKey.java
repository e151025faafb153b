/*
 * Заглушка (stand-in): секретный ключ за дескриптором (общий, сетевой, сессионный).
 */
package stub;

/** Секретный ключ ГОСТ 28147-89 (32 байта). */
public final class SecretKey {

    public final byte[] key;

    public SecretKey(byte[] key) {
        this.key = key.clone();
    }
}
