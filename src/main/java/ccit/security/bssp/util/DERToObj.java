/*
 * Parses DER bytes into an X509Certificate or X509CRL with an X.509 CertificateFactory from a
 * BouncyCastleProvider instance passed in directly. Callers therefore need not register the
 * provider first. Every failure, including a wrong result type at the cast, becomes a
 * CCITSecurityException that keeps the cause.
 */
package ccit.security.bssp.util;

import ccit.security.bssp.ex.CCITSecurityException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * DER 编码转换为证书、CRL 对象。使用 BouncyCastle 的 CertificateFactory，SM2 证书也可解析。
 */
public class DERToObj {
    public static X509Certificate getX509CertificateFromDer(byte[] der) throws CCITSecurityException {
        try {
            return (X509Certificate) factory().generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new CCITSecurityException("Certificate parse failed! " + e.getMessage(), e);
        }
    }

    public static X509CRL getX509CrlFromDer(byte[] der) throws CCITSecurityException {
        try {
            return (X509CRL) factory().generateCRL(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new CCITSecurityException("CRL parse failed! " + e.getMessage(), e);
        }
    }

    /**
     * Builds a new provider object and factory on each call; nothing is cached between parses.
     */
    private static CertificateFactory factory() throws Exception {
        return CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
    }
}
