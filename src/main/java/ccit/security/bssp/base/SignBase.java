/*
 * Signs and verifies data through the JCA Signature API using DER-encoded keys or a certificate.
 * Private keys are parsed by PrivateKeyFromDER.getRPKS and public keys by
 * PrivateKeyFromDER.getPublicKey. The exception is the ECC path, which builds an SM2 key from an
 * X.509 SubjectPublicKeyInfo encoding. Methods without a provider argument let the JCA choose the
 * provider, while the EXT and RSA variants request one named provider. Verification returns 0 for
 * a good signature and -2147483647 for a bad one, and throws CrypException when the key cannot be
 * parsed or the engine fails.
 */
package ccit.security.bssp.base;

import ccit.security.bssp.bean.CERT_INFO;
import ccit.security.bssp.ex.CrypException;
import ccit.security.bssp.util.PrivateKeyFromDER;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.util.encoders.Base64;

/**
 * Stateless; every method is static.
 */
public class SignBase {
    /**
     * 签名
     *
     * @param Algorithms
     * @param keyDERString DER格式私钥
     * @param indata
     * @return
     * @throws CrypException
     */
    public static byte[] sign(String Algorithms, byte[] keyDERString, byte[] indata) throws CrypException {

        // Key parsing and signing are caught separately, so the message separates a bad key from a
        // failed signature, though both carry the same code. Algorithms is a JCA name such as
        // SHA256withRSA and must suit the key, or initSign throws.
        PrivateKey privatekey;
        try {
            privatekey = PrivateKeyFromDER.getRPKS(keyDERString);
        } catch (Exception e) {
            throw new CrypException(-2147450878, "A error input key! " + e.getMessage());
        }
        byte[] signed;
        try {
            Signature signet = Signature.getInstance(Algorithms);
            signet.initSign(privatekey);
            signet.update(indata);
            signed = signet.sign();
        } catch (Exception exc) {
            throw new CrypException(-2147450878, "Sign failed! " + exc.getMessage());
        }
        return signed;
    }

    /**
     * Builds an RSA pair from the named provider, passing keynum shifted left 16 bits as the size,
     * so keynum 1 gives 65536. Any exception is printed and null is returned.
     */
    private static KeyPair genInternalKeyPairs(int keynum) {
        KeyPair kp = null;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SwxaJCE");
            kpg.initialize(keynum << 16);

            if (kpg == null) {
                System.out.printf("generateKeyPair error\n");
                return null;
            }

            kp = kpg.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
            return kp;
        }

        return kp;
    }

    /**
     * Same as the RSA helper but requests SM2 pairs; failure also yields null, so a caller must
     * check it.
     */
    private static KeyPair genInternalECCKeyPairs(int keynum) {
        KeyPair kp = null;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2", "SwxaJCE");
            kpg.initialize(keynum << 16);

            if (kpg == null) {
                System.out.printf("generateKeyPair error\n");
                return null;
            }

            kp = kpg.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
            return kp;
        }
        
        return kp;
    }

    /**
     * 签名
     *
     * @param Algorithms
     * @param keyDERString DER格式私钥
     * @param indata
     * @return
     * @throws CrypException
     */
    public static byte[] signWithRSAPrivateKey(String Algorithms, byte[] keyDERString, byte[] indata) throws CrypException {

        // Same as sign except that the engine comes from the named provider. If that provider is
        // not registered, getInstance throws and the failure is reported as a signing failure.
        PrivateKey privatekey;
        try {
            privatekey = PrivateKeyFromDER.getRPKS(keyDERString);
        } catch (Exception e) {
            throw new CrypException(-2147450878, "A error input key! " + e.getMessage());
        }
        byte[] signed;
        try {
            Signature signet = Signature.getInstance(Algorithms, "SwxaJCE");
            signet.initSign(privatekey);
            signet.update(indata);
            signed = signet.sign();
        } catch (Exception exc) {
            throw new CrypException(-2147450878, "Sign failed! " + exc.getMessage());
        }
        return signed;
    }

    /**
     * 验签
     *
     * @param Algorithms
     * @param keyDERString DER格式公钥
     * @param indata
     * @return
     * @throws CrypException
     */

    public static int verify(String Algorithms, byte[] keyDERString, byte[] indata, byte[] sd) throws CrypException {

        // nFlag is overwritten on every returning path, so -1 never comes back. A signature that
        // does not match returns -2147483647, while a badly encoded one can make verify throw,
        // which becomes CrypException.
        int nFlag = -1;
        PublicKey publickey;
        boolean bFlag = false;
        try {
            publickey = PrivateKeyFromDER.getPublicKey(keyDERString);
        } catch (Exception e) {
            throw new CrypException(-2147483641, "A error input key! " + e.getMessage());
        }
        try {
            Signature signet = Signature.getInstance(Algorithms);
            signet.initVerify(publickey);
            signet.update(indata);
            bFlag = signet.verify(sd);

        } catch (Exception exc) {
            throw new CrypException(-2147483641, "Verify failed! " + exc.getMessage());
        }
        if (bFlag) {
            nFlag = 0;
        } else {
            nFlag = -2147483647;
        }

        return nFlag;
    }
    
    /**
     * Same as verify, but the engine is requested from the named provider.
     */
    public static int verifyWithEXTPublicKey(String Algorithms, byte[] keyDERString, byte[] indata, byte[] sd) throws CrypException {

        int nFlag = -1;
        PublicKey publickey;
        boolean bFlag = false;
        try {
            publickey = PrivateKeyFromDER.getPublicKey(keyDERString);
        } catch (Exception e) {
            throw new CrypException(-2147483641, "A error input key! " + e.getMessage());
        }
        try {
            Signature signet = Signature.getInstance(Algorithms, "SwxaJCE");
            signet.initVerify(publickey);
            signet.update(indata);
            bFlag = signet.verify(sd);

        } catch (Exception exc) {
            throw new CrypException(-2147483641, "Verify failed! " + exc.getMessage());
        }
        if (bFlag) {
            nFlag = 0;
        } else {
            nFlag = -2147483647;
        }

        return nFlag;
    }
    
    /**
     * Decodes the key with getPublicKeyFormByteArray rather than PrivateKeyFromDER, then verifies
     * with the named provider; the return codes match verify.
     */
    public static int verifyWithECCEXTPublicKey(String Algorithms, byte[] keyDERString, byte[] indata, byte[] sd) throws CrypException {

        int nFlag = -1;
        PublicKey publickey;
        boolean bFlag = false;
        try {
            // This helper returns null instead of throwing, so a key decoding failure is reported
            // by the null check below.
            publickey = getPublicKeyFormByteArray(keyDERString);
        } catch (Exception e) {
            throw new CrypException(-2147483641, "A error input key! " + e.getMessage());
        }
        if (publickey == null) {
            throw new CrypException(-2147483641, "A error input key! ");
        }
        try {
            Signature signet = Signature.getInstance(Algorithms, "SwxaJCE");
            signet.initVerify(publickey);
            signet.update(indata);
            bFlag = signet.verify(sd);

        } catch (Exception exc) {
            throw new CrypException(-2147483641, "Verify failed! " + exc.getMessage());
        }
        if (bFlag) {
            nFlag = 0;
        } else {
            nFlag = -2147483647;
        }

        return nFlag;
    }
    
    public static PublicKey getPublicKeyFormByteArray(byte[] pubkey){
    	PublicKey key=null;
    	 try {
			// The SM2 KeyFactory is looked up without a provider name, so some registered provider
			// must offer SM2. The bytes must be an X.509 SubjectPublicKeyInfo; any failure is
			// printed and null returned.
			KeyFactory kf = KeyFactory.getInstance("SM2");
			X509EncodedKeySpec spec = new X509EncodedKeySpec(pubkey);  
			key = kf.generatePublic(spec);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
    	 return key;
    }


    /**
     * 验签
     *
     * @param Algorithms
     * @param certDERString DER格式证书
     * @param indata
     * @return
     * @throws CrypException
     */

    public static int verifyWithCert(String Algorithms, byte[] certDERString, byte[] indata, byte[] sd) throws CrypException {
        // Takes the public key bytes from the certificate through CERT_INFO and writes them as
        // Base64 to standard output. It then delegates to verify, so results and errors match that
        // method.
        CERT_INFO certinfo = new CERT_INFO(certDERString);
        byte[] publickey = certinfo.getPublicKey();
        System.out.println(new String(Base64.encode(publickey)));
        return verify(Algorithms, publickey, indata, sd);
    }
}
