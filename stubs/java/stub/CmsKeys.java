/*
 * Заглушка (stand-in): хранилище ключевых пар CMS библиотеки cms80 (каталог stub.home/cms) и
 * преобразование ключей заглушки в объекты X.509/CMS BouncyCastle.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.util.encoders.Hex;

/**
 * Ключевые пары хранилища CMS: {@code keyNNNN.key} - закрытый ключ в формате {@link KeyFile},
 * защищенный паролем; {@code keyNNNN.properties} - идентификатор, набор, хэш, носитель и открытый
 * ключ (читаются без пароля); {@code keyNNNN.cer} - сертификат, присоединенный к паре. Прочие
 * загруженные сертификаты лежат в {@code certs}.
 */
final class CmsKeys {

    /** Провайдер BouncyCastle для проверки подписей X.509 и CMS (не регистрируется в системе). */
    static final Provider BC = new BouncyCastleProvider();

    private CmsKeys() {
    }

    /** Ключевая пара хранилища (без закрытого ключа). */
    static final class Entry {
        final File keyFile;
        final String ident;
        final int set;
        final int hash;
        final int carrier;
        final byte[] publicRaw;

        private Entry(File keyFile, Properties p) {
            this.keyFile = keyFile;
            ident = p.getProperty("ident");
            set = p.getProperty("set").charAt(0);
            hash = p.getProperty("hash").charAt(0);
            carrier = Integer.parseInt(p.getProperty("carrier"));
            publicRaw = Hex.decode(p.getProperty("public"));
        }

        /** Файл сертификата пары. */
        File certFile() {
            return sibling(keyFile, ".cer");
        }

        /** Сертификат пары или {@code null}, если сертификат еще не загружен. */
        X509CertificateHolder cert() throws IOException {
            File f = certFile();
            return f.isFile() ? new X509CertificateHolder(Files.readAllBytes(f.toPath())) : null;
        }
    }

    private static File sibling(File keyFile, String ext) {
        return new File(keyFile.getParentFile(), keyFile.getName().replace(".key", ext));
    }

    /** Все пары хранилища в порядке создания. */
    static List<Entry> all() throws IOException {
        File[] files = Gost.home("cms").listFiles((d, n) -> n.endsWith(".key"));
        Arrays.sort(files);
        List<Entry> list = new ArrayList<>();
        for (File f : files) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(sibling(f, ".properties"))) {
                p.load(in);
            }
            list.add(new Entry(f, p));
        }
        return list;
    }

    /** Пары, к которым присоединен сертификат: их нумерует cr_GetKeyPairInfo / cr_LoadKeyPair. */
    static List<Entry> certified() throws IOException {
        List<Entry> list = new ArrayList<>();
        for (Entry e : all()) {
            if (e.certFile().isFile()) {
                list.add(e);
            }
        }
        return list;
    }

    /** Сохраняет новую пару, защищенную паролем; возвращает путь файла ключа. */
    static String store(PrivKey key, int hash, int carrier, String password) throws IOException {
        List<Entry> all = all();
        File dir = Gost.home("cms");
        File keyFile = new File(dir, String.format("key%04d.key", all.size() + 1));
        Files.write(keyFile.toPath(), KeyFile.write(key, password.getBytes(Gost.CP866)));
        Properties p = new Properties();
        p.setProperty("ident", key.ident);
        p.setProperty("set", String.valueOf((char) key.param()));
        p.setProperty("hash", String.valueOf((char) hash));
        p.setProperty("carrier", String.valueOf(carrier));
        p.setProperty("public", Hex.toHexString(key.publicRaw()));
        try (OutputStream out = new FileOutputStream(sibling(keyFile, ".properties"))) {
            p.store(out, "CMS key pair (stand-in)");
        }
        return keyFile.getAbsolutePath();
    }

    /**
     * Сохраняет загруженный сертификат: к паре с тем же открытым ключом (сертификат присоединяется
     * к паре) или в каталог {@code certs}. Возвращает путь файла.
     */
    static String save(X509CertificateHolder cert) throws IOException {
        byte[] raw = ASN1OctetString.getInstance(cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes())
                .getOctets();
        File file = null;
        for (Entry e : all()) {
            if (Arrays.equals(e.publicRaw, raw)) {
                file = e.certFile();
            }
        }
        if (file == null) {
            file = new File(Gost.home("cms/certs"), Hex.toHexString(Gost.hash('F', cert.getEncoded(), 0,
                    cert.getEncoded().length), 0, 20) + ".cer");
        }
        Files.write(file.toPath(), cert.getEncoded());
        return file.getAbsolutePath();
    }

    /** Хэш ключевой пары подходит к длине ключа: H или F для 256 бит, G для 512. */
    static boolean hashFits(int set, int hash) {
        return Gost.is512(set) ? hash == 'G' : hash == 'H' || hash == 'F';
    }

    /** Открытый ключ X.509 (RFC 4491, Р 1323565.1.024): X || Y little-endian в OCTET STRING. */
    static SubjectPublicKeyInfo publicKeyInfo(PrivKey key, int hash) throws IOException {
        ASN1ObjectIdentifier alg = hash == 'H' ? CryptoProObjectIdentifiers.gostR3410_2001
                : hash == 'F' ? RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256
                : RosstandartObjectIdentifiers.id_tc26_gost_3410_12_512;
        ASN1ObjectIdentifier digest = hash == 'H' ? CryptoProObjectIdentifiers.gostR3411_94_CryptoProParamSet
                : hash == 'F' ? RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256
                : RosstandartObjectIdentifiers.id_tc26_gost_3411_12_512;
        GOST3410PublicKeyAlgParameters params = new GOST3410PublicKeyAlgParameters(
                ECGOST3410NamedCurves.getOID(Gost.curveName(key.param())), digest);
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(alg, params), new DEROctetString(key.publicRaw()));
    }

    /** Подписывающий объект X.509/CMS на ключе заглушки: подпись s || r хэша по букве hash. */
    static ContentSigner signer(PrivKey key, int hash) {
        ASN1ObjectIdentifier alg = hash == 'H' ? CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001
                : hash == 'F' ? RosstandartObjectIdentifiers.id_tc26_signwithdigest_gost_3410_12_256
                : RosstandartObjectIdentifiers.id_tc26_signwithdigest_gost_3410_12_512;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(alg);
            }

            @Override
            public OutputStream getOutputStream() {
                return buf;
            }

            @Override
            public byte[] getSignature() {
                return key.sign(Gost.hash(hash, buf.toByteArray(), 0, buf.size()));
            }
        };
    }

    /**
     * Атрибуты в DER: один Attribute или SET/SEQUENCE атрибутов; пустой буфер - нет атрибутов.
     * {@code null}, если буфер не разбирается.
     */
    static Attribute[] attributes(byte[] der, int length) {
        if (der == null || length == 0) {
            return new Attribute[0];
        }
        try {
            ASN1Primitive p = ASN1Primitive.fromByteArray(Arrays.copyOf(der, length));
            if (p instanceof ASN1Sequence && ((ASN1Sequence) p).getObjectAt(0) instanceof ASN1ObjectIdentifier) {
                return new Attribute[]{Attribute.getInstance(p)};
            }
            ASN1Encodable[] items = p instanceof ASN1Sequence ? ((ASN1Sequence) p).toArray()
                    : ASN1Set.getInstance(p).toArray();
            Attribute[] out = new Attribute[items.length];
            for (int i = 0; i < items.length; i++) {
                out[i] = Attribute.getInstance(items[i]);
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }
}
