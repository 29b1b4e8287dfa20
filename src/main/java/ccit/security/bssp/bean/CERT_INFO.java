/*
 * Parses a certificate given as DER bytes or Base64 text into an X509Certificate, and takes its
 * SubjectPublicKeyInfo bytes from the same DER. Both fields are set once in the constructor. Any
 * decoding or parsing failure reaches the caller as a CrypException with code -2147450875.
 */
package ccit.security.bssp.bean;

import ccit.security.bssp.ex.CrypException;
import ccit.security.bssp.util.DERToObj;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Base64;

/**
 * 证书信息，输入可以是 DER 编码或 Base64 编码的证书
 */
public class CERT_INFO {
    private final X509Certificate x509;
    private final byte[] publicKey;

    public CERT_INFO(byte[] cert) throws CrypException {
        try {
            // DER 证书以 SEQUENCE 标记 0x30 开头，否则按 Base64 解码
            byte[] der = cert[0] == 0x30 ? cert : Base64.decode(cert);
            // Parsing goes through DERToObj. Its CCITSecurityException, like every other exception
            // here, is caught below and turned into CrypException.
            x509 = DERToObj.getX509CertificateFromDer(der);
            // 公钥取自证书结构：BC 1.46 的 X509Certificate.getPublicKey() 不支持 SM2 公钥
            publicKey = X509CertificateStructure.getInstance(ASN1Object.fromByteArray(der))
                    .getSubjectPublicKeyInfo().getDEREncoded();
        } catch (Exception e) {
            // A null or empty input also ends up here, because cert[0] throws before any decoding,
            // so callers see this one code for every bad input.
            throw new CrypException(-2147450875, "A error input certificate! " + e.getMessage());
        }
    }

    public X509Certificate getX509() {
        return x509;
    }

    /**
     * DER 格式公钥（SubjectPublicKeyInfo）
     */
    public byte[] getPublicKey() {
        return publicKey;
    }
}
