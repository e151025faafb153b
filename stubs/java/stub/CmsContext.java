/*
 * Заглушка (stand-in): контекст CMS библиотеки cms80 - время, загруженные сертификаты и CRL,
 * цепочки сертификации.
 */
package stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import ru.galtelin.crypto.exception.BicryptError;

/**
 * Контекст CMS: время подписи и проверки, сертификаты (с файлами хранилища) и CRL, загруженные в
 * контекст, пароли пар, созданных или открытых в нем, и дескрипторы цепочек, которые он выдал
 * (освобождаются вместе с контекстом).
 */
final class CmsContext {

    /** Сертификат цепочки за дескриптором (хранилище cr_Check и cr_AddCertificate). */
    static final class Cert {
        final X509CertificateHolder cert;
        final String file;
        /** Издатель в цепочке или {@code null} у последнего. */
        final Cert issuer;
        /** Длина цепочки от этого сертификата до корня. */
        final int size;
        /** Код BicryptError: ERR_OK для действительного сертификата. */
        int status;
        long handle;

        Cert(X509CertificateHolder cert, String file, Cert issuer) {
            this.cert = cert;
            this.file = file;
            this.issuer = issuer;
            this.size = issuer == null ? 1 : issuer.size + 1;
        }
    }

    Date time;
    final Map<X509CertificateHolder, String> certs = new LinkedHashMap<>();
    final List<X509CRLHolder> crls = new ArrayList<>();
    /** Пароли пар по пути файла ключа. */
    final Map<String, String> passwords = new HashMap<>();
    final List<Long> handles = new ArrayList<>();

    CmsContext(Date time) {
        this.time = time;
    }

    /** Копия контекста со своими дескрипторами. */
    CmsContext copy() {
        CmsContext c = new CmsContext(time);
        c.certs.putAll(certs);
        c.crls.addAll(crls);
        c.passwords.putAll(passwords);
        return c;
    }

    /** Регистрирует объект, принадлежащий контексту. */
    long own(Object value) {
        long h = Handles.put(value);
        handles.add(h);
        return h;
    }

    /** Регистрирует цепочку и возвращает дескриптор ее первого сертификата. */
    long own(Cert chain) {
        for (Cert c = chain; c != null && c.handle == 0; c = c.issuer) {
            c.handle = own((Object) c);
        }
        return chain.handle;
    }

    /** Освобождает дескрипторы контекста. */
    void release() {
        for (long h : handles) {
            Handles.remove(h, Object.class);
        }
        handles.clear();
    }

    /** Проверка подписи сертификата или CRL ключом издателя. */
    private static ContentVerifierProvider verifier(X509CertificateHolder issuer) throws Exception {
        return new JcaContentVerifierProviderBuilder().setProvider(CmsKeys.BC)
                .build(new JcaX509CertificateConverter().setProvider(CmsKeys.BC).getCertificate(issuer));
    }

    private static boolean issued(X509CertificateHolder cert, X509CertificateHolder issuer) {
        try {
            return cert.getIssuer().equals(issuer.getSubject()) && cert.isSignatureValid(verifier(issuer));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Цепочка от сертификата до корня из сертификатов контекста. Статус сертификата: ERR_OPEN_PUB -
     * нет сертификата издателя (или самоподписанный корень не загружен в контекст), ERR_SIGN_NO_REG
     * - отозван CRL издателя, ERR_LOAD_KEY - не действует на время контекста; иначе статус издателя.
     */
    Cert chain(X509CertificateHolder cert) {
        List<X509CertificateHolder> path = new ArrayList<>();
        path.add(cert);
        X509CertificateHolder last = cert;
        while (!issued(last, last)) {
            X509CertificateHolder next = null;
            for (X509CertificateHolder c : certs.keySet()) {
                if (!path.contains(c) && issued(last, c)) {
                    next = c;
                }
            }
            if (next == null) {
                break;
            }
            path.add(next);
            last = next;
        }
        Cert upper = null;
        for (int i = path.size() - 1; i >= 0; i--) {
            X509CertificateHolder c = path.get(i);
            Cert item = new Cert(c, certs.getOrDefault(c, ""), upper);
            X509CertificateHolder issuer = upper == null ? c : upper.cert;
            if (upper == null && !(issued(c, c) && certs.containsKey(c))) {
                item.status = BicryptError.ERR_OPEN_PUB.value();
            } else if (upper != null && upper.status != CryptoLib.OK) {
                item.status = upper.status;
            } else if (revoked(c, issuer)) {
                item.status = BicryptError.ERR_SIGN_NO_REG.value();
            } else if (!c.isValidOn(time)) {
                item.status = BicryptError.ERR_LOAD_KEY.value();
            } else {
                item.status = CryptoLib.OK;
            }
            upper = item;
        }
        return upper;
    }

    /** Отозван ли сертификат CRL издателя, загруженным в контекст. */
    private boolean revoked(X509CertificateHolder cert, X509CertificateHolder issuer) {
        for (X509CRLHolder crl : crls) {
            try {
                if (crl.getIssuer().equals(issuer.getSubject()) && crl.isSignatureValid(verifier(issuer))
                        && crl.getRevokedCertificate(cert.getSerialNumber()) != null) {
                    return true;
                }
            } catch (Exception e) {
                // CRL, которая не проверяется ключом издателя, не учитывается.
            }
        }
        return false;
    }
}
