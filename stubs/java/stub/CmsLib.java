/*
 * Заглушка (stand-in) нативной библиотеки CMS (cms80): время, контекст, сертификаты и CRL,
 * ключевые пары, подпись и проверка CMS, хэш. Методы вызывает JNI-мост stubs/native/bridge.c;
 * аргументы - как у мест вызова в src/main (ru.galtelin.crypto.hlevel).
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import ru.galtelin.crypto.exception.BicryptError;

import static stub.CryptoLib.BAD_HANDLE;
import static stub.CryptoLib.BAD_PARAM;
import static stub.CryptoLib.MORE_DATA;
import static stub.CryptoLib.OK;

/**
 * Функции CMS. Ключевые пары хранятся в {@link CmsKeys}; пара, к которой загружен сертификат,
 * получает номер в cr_GetKeyPairInfo / cr_LoadKeyPair. Пароль, выданный cr_GenerateKeyPair или
 * принятый cr_LoadKeyPair, контекст запоминает: cr_LoadKeyPair без пароля открывает пару, пароль
 * которой известен контексту. Подпись - CMS SignedData (BouncyCastle) с сертификатом подписанта
 * и временем контекста; проверка - BouncyCastle, цепочка - из сертификатов и CRL контекста.
 */
public final class CmsLib {

    private CmsLib() {
    }

    /** Время (cr_CreateTime). */
    private static final class CmsTime {
        Date date = new Date();
    }

    /** Открытая ключевая пара (cr_LoadKeyPair). */
    private static final class Pair {
        final PrivKey key;
        final int hash;
        final X509CertificateHolder cert;

        Pair(PrivKey key, int hash, X509CertificateHolder cert) {
            this.key = key;
            this.hash = hash;
            this.cert = cert;
        }
    }

    /** Подпись (cr_SignInit). */
    private static final class SignCtx {
        CmsContext ctx;
        Pair pair;
        Attribute[] unsigned;
        Attribute[] signed;
        int type;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] hash;
        byte[] result;
    }

    /** Проверка (cr_CheckInit). */
    private static final class CheckCtx {
        CmsContext ctx;
        byte[] data;
        CMSSignedData cms;
    }

    // ---- Время и контекст ----

    public static int cr_CreateTime(long[] time) {
        time[0] = Handles.put(new CmsTime());
        return OK;
    }

    /**
     * Устанавливает время (UTC): день, месяц (1..12), год, час, минута, секунда. Дескриптор -
     * время или контекст CMS (время контекста).
     */
    public static int cr_SetTime(long handle, int day, int month, int year, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setLenient(false);
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        Date date;
        try {
            date = c.getTime();
        } catch (IllegalArgumentException e) {
            return BAD_PARAM;
        }
        CmsTime t = Handles.get(handle, CmsTime.class);
        CmsContext ctx = Handles.get(handle, CmsContext.class);
        if (t != null) {
            t.date = date;
        } else if (ctx != null) {
            ctx.time = date;
        } else {
            return BAD_HANDLE;
        }
        return OK;
    }

    public static int cr_FreeTime(long time) {
        return Handles.remove(time, CmsTime.class) ? OK : BAD_HANDLE;
    }

    /** Контекст со временем из объекта времени. */
    public static int cr_CreateContext(long time, long[] ctx) {
        CmsTime t = Handles.get(time, CmsTime.class);
        if (t == null) {
            return BAD_HANDLE;
        }
        ctx[0] = Handles.put(new CmsContext(t.date));
        return OK;
    }

    public static int cr_LoadPrnd(long ctx, int inputPassword) {
        return Handles.get(ctx, CmsContext.class) != null ? OK : BAD_HANDLE;
    }

    public static int cr_DupContext(long ctx, long[] copy) {
        CmsContext c = Handles.get(ctx, CmsContext.class);
        if (c == null) {
            return BAD_HANDLE;
        }
        copy[0] = Handles.put(c.copy());
        return OK;
    }

    public static int cr_FreeContext(long ctx) {
        CmsContext c = Handles.get(ctx, CmsContext.class);
        if (c == null) {
            return BAD_HANDLE;
        }
        c.release();
        Handles.remove(ctx, CmsContext.class);
        return OK;
    }

    /** Загружает сертификат (DER) в контекст и хранилище; дескриптор - его цепочка. */
    public static int cr_AddCertificate(long ctx, String certs, byte[] der, int length, long[] storage) {
        CmsContext c = Handles.get(ctx, CmsContext.class);
        if (c == null) {
            return BAD_HANDLE;
        }
        X509CertificateHolder cert;
        try {
            cert = new X509CertificateHolder(Arrays.copyOf(der, length));
        } catch (Exception e) {
            return BAD_PARAM;
        }
        try {
            c.certs.put(cert, CmsKeys.save(cert));
        } catch (IOException e) {
            return BicryptError.ERR_WRITE_FILE.value();
        }
        storage[0] = c.own(c.chain(cert));
        return OK;
    }

    public static int cr_AddCrl(long ctx, String crls, byte[] der, int length, long[] storage) {
        CmsContext c = Handles.get(ctx, CmsContext.class);
        if (c == null) {
            return BAD_HANDLE;
        }
        X509CRLHolder crl;
        try {
            crl = new X509CRLHolder(Arrays.copyOf(der, length));
        } catch (Exception e) {
            return BAD_PARAM;
        }
        c.crls.add(crl);
        storage[0] = c.own(crl);
        return OK;
    }

    // ---- Ключевые пары ----

    public static int cr_GetNumOfKeyPair(long ctx, int[] count) {
        if (Handles.get(ctx, CmsContext.class) == null) {
            return BAD_HANDLE;
        }
        try {
            count[0] = CmsKeys.certified().size();
            return OK;
        } catch (IOException e) {
            return BicryptError.ERR_READ_FILE.value();
        }
    }

    /** Сведения о паре: идентификатор, носитель, файл ключа, сертификат, длина его цепочки. */
    public static int cr_GetKeyPairInfo(long ctx, int index, StringBuffer ident, int[] carrier, StringBuffer file,
                                        byte[] cert, int[] certLength, int[] chainSize) {
        CmsContext c = Handles.get(ctx, CmsContext.class);
        if (c == null) {
            return BAD_HANDLE;
        }
        try {
            List<CmsKeys.Entry> list = CmsKeys.certified();
            if (index < 0 || index >= list.size()) {
                return BAD_PARAM;
            }
            CmsKeys.Entry e = list.get(index);
            X509CertificateHolder holder = e.cert();
            int result = CryptoLib.output(holder.getEncoded(), cert, certLength);
            if (result != OK) {
                return result;
            }
            CryptoLib.output(ident, e.ident);
            carrier[0] = e.carrier;
            CryptoLib.output(file, e.keyFile.getAbsolutePath());
            chainSize[0] = c.chain(holder).size;
            return OK;
        } catch (IOException e) {
            return BicryptError.ERR_READ_FILE.value();
        }
    }

    /** Открывает пару по номеру; без пароля - по паролю, известному контексту. */
    public static int cr_LoadKeyPair(long ctx, int index, String password, long[] pair) {
        CmsContext c = Handles.get(ctx, CmsContext.class);
        if (c == null) {
            return BAD_HANDLE;
        }
        try {
            List<CmsKeys.Entry> list = CmsKeys.certified();
            if (index < 0 || index >= list.size()) {
                return BAD_PARAM;
            }
            CmsKeys.Entry e = list.get(index);
            String path = e.keyFile.getAbsolutePath();
            String secret = password != null ? password : c.passwords.getOrDefault(path, "");
            PrivKey key = KeyFile.read(Files.readAllBytes(e.keyFile.toPath()),
                    secret.getBytes(Gost.CP866));
            if (key == null) {
                return BicryptError.ERR_CRC_SK_FILE.value();
            }
            c.passwords.put(path, secret);
            pair[0] = Handles.put(new Pair(key, e.hash, e.cert()));
            return OK;
        } catch (IOException e) {
            return BicryptError.ERR_OPEN_SK_FILE.value();
        }
    }

    /**
     * Новая пара: DER имени субъекта, DER атрибутов запроса, идентификатор, буква набора ключа,
     * буква хэша, носитель (0 файл, 1 ТМ, 2 облако), флаг (не используется), мастер-ключ
     * (не используется), пароль (выход), запрос PKCS#10 (выход). Пара сохраняется, только когда
     * запрос уместился в буфер.
     */
    public static int cr_GenerateKeyPair(long ctx, byte[] subject, int subjectLength, byte[] attrs, int attrsLength,
                                         String ident, byte set, byte hash, int carrier, int onExt,
                                         byte[] masterKey, int masterKeyLength, StringBuffer password,
                                         byte[] csr, int[] csrLength) {
        CmsContext c = Handles.get(ctx, CmsContext.class);
        if (c == null) {
            return BAD_HANDLE;
        }
        Attribute[] attributes = CmsKeys.attributes(attrs, attrsLength);
        if (!Gost.isKnownSet(set) || !CmsKeys.hashFits(set, hash) || carrier < 0 || carrier > 2
                || attributes == null || ident == null) {
            return BAD_PARAM;
        }
        try {
            PrivKey key = PrivKey.generate(set, ident, false);
            PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(
                    X500Name.getInstance(Arrays.copyOf(subject, subjectLength)), CmsKeys.publicKeyInfo(key, hash));
            for (Attribute a : attributes) {
                builder.addAttribute(a.getAttrType(), a.getAttributeValues());
            }
            byte[] request = builder.build(CmsKeys.signer(key, hash)).getEncoded();
            if (csr == null || csrLength[0] < request.length || csr.length < request.length) {
                csrLength[0] = request.length;
                return MORE_DATA;
            }
            String pass = KeyLib.newPassword();
            c.passwords.put(CmsKeys.store(key, hash, carrier, pass), pass);
            CryptoLib.output(password, pass);
            return CryptoLib.output(request, csr, csrLength);
        } catch (IOException e) {
            return BicryptError.ERR_WRITE_FILE.value();
        } catch (RuntimeException e) {
            return BAD_PARAM;
        }
    }

    public static int cr_FreeKeyPair(long pair) {
        return Handles.remove(pair, Pair.class) ? OK : BAD_HANDLE;
    }

    // ---- Подпись ----

    /**
     * Начало подписи: контекст, пара, неподписанные и подписанные атрибуты (DER), тип операции
     * SignOperationType (0, 1 - присоединенная; 2 - отделенная для хэша, данные - хэш; 3, 4 -
     * отделенная; 5 - добавление подписи, данные - присоединенная CMS).
     */
    public static int cr_SignInit(long ctx, long pair, byte[] unsigned, int unsignedLength, byte[] signed,
                                  int signedLength, int type, long[] sign) {
        SignCtx s = new SignCtx();
        s.ctx = Handles.get(ctx, CmsContext.class);
        s.pair = Handles.get(pair, Pair.class);
        if (s.ctx == null || s.pair == null) {
            return BAD_HANDLE;
        }
        s.unsigned = CmsKeys.attributes(unsigned, unsignedLength);
        s.signed = CmsKeys.attributes(signed, signedLength);
        s.type = type;
        if (s.unsigned == null || s.signed == null || type < 0 || type > 5) {
            return BAD_PARAM;
        }
        sign[0] = Handles.put(s);
        return OK;
    }

    public static int cr_SignPutData(long sign, byte[] data, int length) {
        SignCtx s = Handles.get(sign, SignCtx.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        if (length < 0 || length > data.length) {
            return BicryptError.ERR_BAD_LEN.value();
        }
        s.data.write(data, 0, length);
        return OK;
    }

    /** Подпись хэша из объекта cr_DigestInit (его хэш должен быть хэшем пары). */
    public static int cr_SignPutHash(long sign, long digest) {
        SignCtx s = Handles.get(sign, SignCtx.class);
        HashCtx d = Handles.get(digest, HashCtx.class);
        if (s == null || d == null) {
            return BAD_HANDLE;
        }
        if (d.param() != s.pair.hash) {
            return BAD_PARAM;
        }
        s.hash = d.value();
        return OK;
    }

    public static int cr_Sign(long sign, byte[] out, int[] outLength) {
        SignCtx s = Handles.get(sign, SignCtx.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        if (s.result == null) {
            try {
                s.result = sign(s);
            } catch (Exception e) {
                return BAD_PARAM;
            }
        }
        return CryptoLib.output(s.result, out, outLength);
    }

    private static byte[] sign(SignCtx s) throws Exception {
        byte[] data = s.data.toByteArray();
        byte[] preset = s.hash != null ? s.hash : s.type == 2 ? data : null;
        if (preset != null && preset.length != Gost.digest(s.pair.hash).getDigestSize()) {
            throw new IllegalArgumentException("Неверная длина хэша");
        }
        ASN1EncodableVector signed = new ASN1EncodableVector();
        signed.addAll(s.signed);
        AttributeTable table = new AttributeTable(signed);
        if (table.get(CMSAttributes.signingTime) == null) {
            table = table.add(CMSAttributes.signingTime, new Time(s.ctx.time));
        }
        SignerInfoGeneratorBuilder builder = new SignerInfoGeneratorBuilder(digests(preset, s.pair.hash))
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(table));
        if (s.unsigned.length > 0) {
            builder.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(
                    new AttributeTable(new DERSet(s.unsigned))));
        }
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(builder.build(CmsKeys.signer(s.pair.key, s.pair.hash), s.pair.cert));
        gen.addCertificate(s.pair.cert);
        CMSTypedData content;
        boolean attach = s.type <= 1;
        if (s.type == 5) {
            CMSSignedData existing = new CMSSignedData(data);
            content = existing.getSignedContent();
            if (content == null) {
                throw new IllegalArgumentException("Подпись добавляется только к присоединенной CMS");
            }
            gen.addSigners(existing.getSignerInfos());
            for (X509CertificateHolder cert : existing.getCertificates().getMatches(null)) {
                if (!cert.equals(s.pair.cert)) {
                    gen.addCertificate(cert);
                }
            }
            attach = true;
        } else {
            content = preset != null ? new CMSAbsentContent() : new CMSProcessableByteArray(data);
        }
        return gen.generate(content, attach).getEncoded();
    }

    /** Хэш содержимого: заданный заранее или по букве хэша пары. */
    private static DigestCalculatorProvider digests(byte[] preset, int letter) {
        return alg -> new DigestCalculator() {
            private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return alg;
            }

            @Override
            public OutputStream getOutputStream() {
                return buf;
            }

            @Override
            public byte[] getDigest() {
                return preset != null ? preset : Gost.hash(letter, buf.toByteArray(), 0, buf.size());
            }
        };
    }

    public static int cr_SignClose(long sign) {
        return Handles.remove(sign, SignCtx.class) ? OK : BAD_HANDLE;
    }

    // ---- Проверка ----

    public static int cr_CheckInit(long ctx, long[] check) {
        CheckCtx c = new CheckCtx();
        c.ctx = Handles.get(ctx, CmsContext.class);
        if (c.ctx == null) {
            return BAD_HANDLE;
        }
        check[0] = Handles.put(c);
        return OK;
    }

    public static int cr_CheckPutData(long check, byte[] data, int length) {
        CheckCtx c = Handles.get(check, CheckCtx.class);
        if (c == null) {
            return BAD_HANDLE;
        }
        if (length < 0 || length > data.length) {
            return BicryptError.ERR_BAD_LEN.value();
        }
        c.data = Arrays.copyOf(data, length);
        return OK;
    }

    /** CMS SignedData (DER); не CMS - ERR_NO_SIGN. */
    public static int cr_CheckPutCms(long check, byte[] cms, int length) {
        CheckCtx c = Handles.get(check, CheckCtx.class);
        if (c == null) {
            return BAD_HANDLE;
        }
        try {
            c.cms = new CMSSignedData(Arrays.copyOf(cms, length));
            return OK;
        } catch (Exception e) {
            return BicryptError.ERR_NO_SIGN.value();
        }
    }

    /**
     * Проверяет каждую подпись: число подписей, код каждой (ERR_OK, ERR_BAD_SIGN; ERR_OPEN_PUB -
     * нет сертификата подписанта, его хранилище 0) и хранилище - дескриптор сертификата
     * подписанта с цепочкой из сертификатов контекста.
     */
    public static int cr_Check(long check, int[] count, int[] codes, long[] storages) {
        CheckCtx c = Handles.get(check, CheckCtx.class);
        if (c == null) {
            return BAD_HANDLE;
        }
        if (c.cms == null) {
            return BicryptError.ERR_NO_SIGN.value();
        }
        try {
            CMSSignedData cms = c.cms;
            if (cms.getSignedContent() == null) {
                if (c.data == null) {
                    return BAD_PARAM;
                }
                cms = new CMSSignedData(new CMSProcessableByteArray(c.data), cms.getEncoded());
            }
            SignerInformation[] signers = cms.getSignerInfos().getSigners().toArray(new SignerInformation[0]);
            count[0] = signers.length;
            if (codes.length < signers.length || storages.length < signers.length) {
                return MORE_DATA;
            }
            for (int i = 0; i < signers.length; i++) {
                X509CertificateHolder cert = signerCert(c.ctx, cms, signers[i]);
                if (cert == null) {
                    codes[i] = BicryptError.ERR_OPEN_PUB.value();
                    storages[i] = 0;
                    continue;
                }
                codes[i] = verify(signers[i], cert) ? OK : BicryptError.ERR_BAD_SIGN.value();
                storages[i] = c.ctx.own(c.ctx.chain(cert));
            }
            return OK;
        } catch (Exception e) {
            return BicryptError.ERR_NO_SIGN.value();
        }
    }

    private static X509CertificateHolder signerCert(CmsContext ctx, CMSSignedData cms, SignerInformation signer) {
        for (X509CertificateHolder cert : cms.getCertificates().getMatches(null)) {
            if (signer.getSID().match(cert)) {
                return cert;
            }
        }
        for (X509CertificateHolder cert : ctx.certs.keySet()) {
            if (signer.getSID().match(cert)) {
                return cert;
            }
        }
        return null;
    }

    private static boolean verify(SignerInformation signer, X509CertificateHolder cert) {
        try {
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(CmsKeys.BC).build(cert));
        } catch (Exception e) {
            return false;
        }
    }

    public static int cr_CheckClose(long check) {
        return Handles.remove(check, CheckCtx.class) ? OK : BAD_HANDLE;
    }

    // ---- Хранилище (цепочка сертификата) ----

    private static CmsContext.Cert cert(long ctx, long cert) {
        return Handles.get(ctx, CmsContext.class) == null ? null : Handles.get(cert, CmsContext.Cert.class);
    }

    /** Длина цепочки от сертификата до корня; 0 для неизвестного дескриптора. */
    public static int cr_GetChainSizeByStorage(long ctx, long cert) {
        CmsContext.Cert c = cert(ctx, cert);
        return c == null ? 0 : c.size;
    }

    /** Число сертификатов и CRL, загруженных в контекст. */
    public static int cr_GetStorageInfo(long ctx, int[] certs, int[] crls) {
        CmsContext c = Handles.get(ctx, CmsContext.class);
        if (c == null) {
            return BAD_HANDLE;
        }
        certs[0] = c.certs.size();
        crls[0] = c.crls.size();
        return OK;
    }

    /** Издатель сертификата в цепочке; 0 у корня. */
    public static long cr_GetNextByStorage(long ctx, long cert) {
        CmsContext.Cert c = cert(ctx, cert);
        return c == null || c.issuer == null ? 0 : c.issuer.handle;
    }

    /** Последний сертификат цепочки. */
    public static long cr_GetRootByStorage(long ctx, long cert) {
        CmsContext.Cert c = cert(ctx, cert);
        if (c == null) {
            return 0;
        }
        while (c.issuer != null) {
            c = c.issuer;
        }
        return c.handle;
    }

    /** Файл сертификата в хранилище; пусто для сертификата, которого нет в контексте. */
    public static int cr_GetFilenameByStorage(long ctx, long cert, StringBuffer file) {
        CmsContext.Cert c = cert(ctx, cert);
        if (c == null) {
            return BAD_HANDLE;
        }
        CryptoLib.output(file, c.file);
        return OK;
    }

    public static int cr_GetStatusByStorage(long ctx, long cert, int[] status) {
        CmsContext.Cert c = cert(ctx, cert);
        if (c == null) {
            return BAD_HANDLE;
        }
        status[0] = c.status;
        return OK;
    }

    public static int cr_GetBufferByStorage(long ctx, long cert, byte[] out, int[] outLength) {
        CmsContext.Cert c = cert(ctx, cert);
        if (c == null) {
            return BAD_HANDLE;
        }
        try {
            return CryptoLib.output(c.cert.getEncoded(), out, outLength);
        } catch (IOException e) {
            return BAD_PARAM;
        }
    }

    // ---- Хэш ----

    /** Объект хэша (буква по умолчанию H). */
    public static int cr_DigestInit(long ctx, long[] digest) {
        if (Handles.get(ctx, CmsContext.class) == null) {
            return BAD_HANDLE;
        }
        digest[0] = Handles.put(new HashCtx());
        return OK;
    }

    public static int cr_SetDigestParam(long digest, byte letter) {
        HashCtx d = Handles.get(digest, HashCtx.class);
        if (d == null) {
            return BAD_HANDLE;
        }
        return d.setParam(letter) ? OK : BAD_PARAM;
    }

    /** Хэш ключевой пары. */
    public static int cr_SetDigestParamByKeyPair(long digest, long pair) {
        HashCtx d = Handles.get(digest, HashCtx.class);
        Pair p = Handles.get(pair, Pair.class);
        if (d == null || p == null) {
            return BAD_HANDLE;
        }
        d.setParam(p.hash);
        return OK;
    }

    public static int cr_GetDigestParam(long digest, int[] letter) {
        HashCtx d = Handles.get(digest, HashCtx.class);
        if (d == null) {
            return BAD_HANDLE;
        }
        letter[0] = d.param();
        return OK;
    }

    public static int cr_DigestUpdate(long digest, byte[] data, int length) {
        HashCtx d = Handles.get(digest, HashCtx.class);
        if (d == null) {
            return BAD_HANDLE;
        }
        if (length < 0 || length > data.length) {
            return BicryptError.ERR_BAD_LEN.value();
        }
        d.update(data, length);
        return OK;
    }

    public static int cr_DigestFinal(long digest, byte[] out, int[] outLength) {
        HashCtx d = Handles.get(digest, HashCtx.class);
        if (d == null) {
            return BAD_HANDLE;
        }
        return CryptoLib.output(d.value(), out, outLength);
    }

    public static int cr_DigestClose(long digest) {
        return Handles.remove(digest, HashCtx.class) ? OK : BAD_HANDLE;
    }
}
