/*
 * Builds RSA key objects from DER with the JCA KeyFactory: PKCS#8 for private keys and
 * SubjectPublicKeyInfo for public keys. Bad encodings reach the caller as
 * GeneralSecurityException.
 */
package ccit.security.bssp.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * DER 编码的 RSA 密钥转换为密钥对象
 */
public class PrivateKeyFromDER {
    /**
     * PKCS#8 DER 格式私钥
     */
    public static PrivateKey getRPKS(byte[] der) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * DER 格式公钥（SubjectPublicKeyInfo）
     */
    public static PublicKey getPublicKey(byte[] der) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }
}
