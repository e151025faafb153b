/*
 * Заглушка (stand-in): общие соглашения всех заглушек (криптобиблиотеки, токена, сервера ФПСУ),
 * чтобы их ключи и подписи совпадали. Вся криптография - BouncyCastle.
 */
package stub;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.ECVKOAgreement;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;
import org.bouncycastle.crypto.engines.CryptoProWrapEngine;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.engines.GOST28147WrapEngine;
import org.bouncycastle.crypto.macs.GOST28147Mac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.bouncycastle.crypto.params.ParametersWithUKM;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;

/**
 * Соглашения заглушек: кривые и хэши по букве набора параметров, ключи, подписи, формат открытого
 * ключа Бикрипт (256 байт), VKO, ГОСТ 28147-89 (CFB, имитовставка, упаковка ключа), каталог
 * {@code stub.home}.
 */
public final class Gost {

    /** Датчик случайных чисел всех заглушек. */
    public static final SecureRandom RANDOM = new SecureRandom();

    /** Кодировка идентификаторов. */
    public static final Charset CP866 = Charset.forName("CP866");

    /** Узлы замены ГОСТ 28147-89 для шифрования и упаковки ключей. */
    private static final byte[] SBOX = GOST28147Engine.getSBox("E-A");

    private Gost() {
    }

    /** Каталог заглушки (ТМ, смарт-карта, хранилище CMS, токен): {@code stub.home/sub}. */
    public static File home(String sub) {
        String base = System.getProperty("stub.home",
                new File(System.getProperty("java.io.tmpdir"), "bicrypt-stub").getPath());
        File dir = new File(base, sub);
        dir.mkdirs();
        return dir;
    }

    /** Набор параметров с 512-битным ключом? */
    public static boolean is512(int set) {
        return set == '1' || set == '2' || set == '3' || set == 'S';
    }

    /** Известна ли кривая для набора параметров. */
    public static boolean isKnownSet(int set) {
        return "TAaB5bCcXxYyD123S".indexOf(set) >= 0;
    }

    /** Длина одной координаты открытого ключа: 32 или 64 байта. */
    public static int coordLength(int set) {
        return is512(set) ? 64 : 32;
    }

    /** Буква хэша набора параметров ключа: H (34.11-94), F (2012-256) или G (2012-512). */
    public static int digestLetter(int set) {
        if (is512(set)) {
            return 'G';
        }
        return "Dabcxy".indexOf(set) >= 0 ? 'F' : 'H';
    }

    /** Новый хэш по букве H, T, F или G; {@code null} для другой буквы. */
    public static Digest digest(int letter) {
        switch (letter) {
            case 'H':
                return new GOST3411Digest(GOST28147Engine.getSBox("D-A"));
            case 'T':
                return new GOST3411Digest(GOST28147Engine.getSBox("D-Test"));
            case 'F':
                return new GOST3411_2012_256Digest();
            case 'G':
                return new GOST3411_2012_512Digest();
            default:
                return null;
        }
    }

    /** Хэш данных по букве хэша. */
    public static byte[] hash(int letter, byte[] data, int off, int len) {
        Digest d = digest(letter);
        d.update(data, off, len);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return out;
    }

    /** Имя кривой (BouncyCastle) по букве набора параметров ключа. */
    public static String curveName(int set) {
        switch (set) {
            case 'T': case 'A': case 'a':
                return "GostR3410-2001-CryptoPro-A";
            case 'B': case '5': case 'b':
                return "GostR3410-2001-CryptoPro-B";
            case 'C': case 'c':
                return "GostR3410-2001-CryptoPro-C";
            case 'X': case 'x':
                return "GostR3410-2001-CryptoPro-XchA";
            case 'Y': case 'y':
                return "GostR3410-2001-CryptoPro-XchB";
            case 'D':
                return "Tc26-Gost-3410-12-256-paramSetA";
            case '1': case 'S':
                return "Tc26-Gost-3410-12-512-paramSetA";
            case '2':
                return "Tc26-Gost-3410-12-512-paramSetB";
            case '3':
                return "Tc26-Gost-3410-12-512-paramSetC";
            default:
                throw new IllegalArgumentException("Неизвестный набор параметров: " + set);
        }
    }

    /** Параметры кривой по букве набора параметров ключа. */
    public static ECDomainParameters curve(int set) {
        X9ECParameters p = ECGOST3410NamedCurves.getByNameX9(curveName(set));
        return new ECDomainParameters(p.getCurve(), p.getG(), p.getN(), p.getH());
    }

    /** Новый закрытый ключ набора параметров. */
    public static BigInteger newPrivate(int set) {
        BigInteger n = curve(set).getN();
        BigInteger d;
        do {
            d = new BigInteger(n.bitLength(), RANDOM);
        } while (d.signum() == 0 || d.compareTo(n) >= 0);
        return d;
    }

    /** Закрытый ключ набора параметров, выведенный из секрета: хэш 512 бит по модулю (n - 1), плюс 1. */
    public static BigInteger privateFromSeed(int set, byte[] seed) {
        BigInteger n = curve(set).getN().subtract(BigInteger.ONE);
        return new BigInteger(1, hash('G', seed, 0, seed.length)).mod(n).add(BigInteger.ONE);
    }

    /** Открытый ключ X || Y (little-endian) закрытого ключа d. */
    public static byte[] publicRaw(int set, BigInteger d) {
        ECPoint q = curve(set).getG().multiply(d).normalize();
        int len = coordLength(set);
        return Arrays.concatenate(le(q.getAffineXCoord().toBigInteger(), len),
                le(q.getAffineYCoord().toBigInteger(), len));
    }

    /** Точка открытого ключа X || Y (little-endian). */
    public static ECPoint point(int set, byte[] raw) {
        int len = coordLength(set);
        if (raw == null || raw.length < 2 * len) {
            throw new IllegalArgumentException("Неверная длина открытого ключа");
        }
        return curve(set).getCurve().createPoint(fromLe(raw, 0, len), fromLe(raw, len, len));
    }

    /** Подпись хэша: s || r (big-endian), 64 или 128 байт. */
    public static byte[] sign(int set, BigInteger d, byte[] hash) {
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, curve(set)), RANDOM));
        BigInteger[] rs = signer.generateSignature(hash);
        int len = coordLength(set);
        return Arrays.concatenate(be(rs[1], len), be(rs[0], len));
    }

    /** Проверка подписи хэша s || r открытым ключом X || Y. */
    public static boolean verify(int set, byte[] raw, byte[] hash, byte[] sign) {
        int len = coordLength(set);
        if (sign == null || sign.length != 2 * len) {
            return false;
        }
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(false, new ECPublicKeyParameters(point(set, raw), curve(set)));
        return signer.verifySignature(hash, new BigInteger(1, Arrays.copyOfRange(sign, len, 2 * len)),
                new BigInteger(1, Arrays.copyOfRange(sign, 0, len)));
    }

    /**
     * Открытый ключ Бикрипт (256 байт): X с 0, Y с 64, дата окончания действия ddMMyyyy в байтах
     * 244-251 (если задана), байт 254 - 0 для ключа КСБ-С, байт 255 - буква набора параметров.
     */
    public static byte[] bicrKey(int set, byte[] raw, Calendar expiry, boolean ksb) {
        byte[] key = new byte[256];
        int len = coordLength(set);
        System.arraycopy(raw, 0, key, 0, len);
        System.arraycopy(raw, len, key, 64, len);
        if (expiry != null) {
            byte[] date = new SimpleDateFormat("ddMMyyyy").format(expiry.getTime()).getBytes(CP866);
            System.arraycopy(date, 0, key, 244, 8);
        }
        key[254] = (byte) (ksb ? 0 : 1);
        key[255] = (byte) set;
        return key;
    }

    /** Открытый ключ X || Y из ключа Бикрипт (256 байт). */
    public static byte[] rawFromBicr(byte[] key, int set) {
        int len = coordLength(set);
        byte[] raw = new byte[2 * len];
        System.arraycopy(key, 0, raw, 0, len);
        System.arraycopy(key, 64, raw, len, len);
        return raw;
    }

    /** Срок действия нового закрытого ключа: год от текущей даты. */
    public static Calendar expiry() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 1);
        return c;
    }

    /**
     * Общий ключ VKO (32 байта): закрытый ключ d и открытый ключ другой стороны X || Y, UKM 8 байт.
     * Хэш - ГОСТ Р 34.11-94 для наборов с хэшем H, иначе ГОСТ Р 34.11-2012 (256).
     */
    public static byte[] vko(int set, BigInteger d, byte[] raw, byte[] ukm) {
        Digest digest = digestLetter(set) == 'H' ? digest('H') : new GOST3411_2012_256Digest();
        ECVKOAgreement agreement = new ECVKOAgreement(digest);
        agreement.init(new ParametersWithUKM(new ECPrivateKeyParameters(d, curve(set)), ukm));
        return agreement.calculateAgreement(new ECPublicKeyParameters(point(set, raw), curve(set)));
    }

    /** Шифрование или расшифрование ГОСТ 28147-89 в режиме гаммирования с обратной связью. */
    public static byte[] cfb(boolean encrypt, byte[] key, byte[] iv, byte[] data, int off, int len) {
        return cfb(encrypt, 0, key, iv, data, off, len);
    }

    /**
     * То же с набором параметров шифрования (значение EncryptionParamSet: 3 - узлы замены Param-Z,
     * иначе E-A). Так шифруются данные в режиме SSL.
     */
    public static byte[] cfb(boolean encrypt, int paramSet, byte[] key, byte[] iv, byte[] data, int off, int len) {
        byte[] sbox = paramSet == 3 ? GOST28147Engine.getSBox("Param-Z") : SBOX;
        CFBBlockCipher cipher = new CFBBlockCipher(new GOST28147Engine(), 64);
        cipher.init(encrypt, new ParametersWithIV(new ParametersWithSBox(new KeyParameter(key), sbox), iv));
        byte[] out = new byte[len];
        cipher.processBytes(data, off, len, out, 0);
        return out;
    }

    /** Имитовставка ГОСТ 28147-89 (4 байта). */
    public static byte[] mac(byte[] key, byte[] data, int off, int len) {
        GOST28147Mac mac = new GOST28147Mac();
        mac.init(new ParametersWithSBox(new KeyParameter(key), SBOX));
        mac.update(data, off, len);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /**
     * Упаковка ключа (32 байта) на ключе kek с UKM: 32 байта ключа и 4 байта имитовставки.
     * diversify - значение DiversifyAlgSet: 2 (CryptoPro) - ключ kek диверсифицируется по UKM
     * (CryptoPro key wrap), 3 и 4 - kek заменяется на HMAC ГОСТ Р 34.11-2012 (256) от UKM, иначе
     * ключ упаковывается на kek.
     */
    public static byte[] wrap(byte[] kek, byte[] ukm, byte[] key, int diversify) {
        GOST28147WrapEngine engine = diversify == 2 ? new CryptoProWrapEngine() : new GOST28147WrapEngine();
        engine.init(true, new ParametersWithUKM(new ParametersWithSBox(new KeyParameter(kdf(kek, ukm, diversify)),
                SBOX), ukm));
        return engine.wrap(key, 0, key.length);
    }

    /** Распаковка ключа; {@code null}, если имитовставка не совпала. */
    public static byte[] unwrap(byte[] kek, byte[] ukm, byte[] wrapped, int diversify) {
        GOST28147WrapEngine engine = diversify == 2 ? new CryptoProWrapEngine() : new GOST28147WrapEngine();
        engine.init(false, new ParametersWithUKM(new ParametersWithSBox(new KeyParameter(kdf(kek, ukm, diversify)),
                SBOX), ukm));
        try {
            return engine.unwrap(wrapped, 0, wrapped.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] kdf(byte[] kek, byte[] ukm, int diversify) {
        return diversify == 3 || diversify == 4 ? hmac('F', kek, ukm, 0, ukm.length) : kek;
    }

    /** HMAC с хэшем ГОСТ Р 34.11 по букве хэша. */
    public static byte[] hmac(int letter, byte[] key, byte[] data, int off, int len) {
        HMac mac = new HMac(digest(letter));
        mac.init(new KeyParameter(key));
        mac.update(data, off, len);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /**
     * Упаковка сессионного ключа на открытый ключ получателя X || Y (режим SSL): эфемерный ключ на
     * кривой получателя, VKO с UKM, упаковка ключа. Результат: эфемерный открытый ключ X || Y,
     * UKM (8 байт), упакованный ключ (32 байта), имитовставка (4 байта).
     */
    public static byte[][] sslWrap(int set, byte[] recipient, byte[] sessionKey, int diversify) {
        BigInteger e = newPrivate(set);
        byte[] ukm = random(8);
        byte[] wrapped = wrap(vko(set, e, recipient, ukm), ukm, sessionKey, diversify);
        return new byte[][]{publicRaw(set, e), ukm, Arrays.copyOf(wrapped, 32), Arrays.copyOfRange(wrapped, 32, 36)};
    }

    /** Распаковка сессионного ключа закрытым ключом получателя; {@code null}, если ключ не тот. */
    public static byte[] sslUnwrap(int set, BigInteger d, byte[] ephemeral, byte[] ukm, byte[] wrapped, byte[] mac,
                                   int diversify) {
        try {
            return unwrap(vko(set, d, ephemeral, ukm), ukm, Arrays.concatenate(wrapped, mac), diversify);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Случайные байты. */
    public static byte[] random(int len) {
        byte[] out = new byte[len];
        RANDOM.nextBytes(out);
        return out;
    }

    /** Число в len байтах big-endian. */
    public static byte[] be(BigInteger v, int len) {
        return org.bouncycastle.util.BigIntegers.asUnsignedByteArray(len, v);
    }

    /** Число в len байтах little-endian. */
    public static byte[] le(BigInteger v, int len) {
        return Arrays.reverse(be(v, len));
    }

    /** Число из len байт little-endian. */
    public static BigInteger fromLe(byte[] buf, int off, int len) {
        return new BigInteger(1, Arrays.reverse(Arrays.copyOfRange(buf, off, off + len)));
    }
}
