/*
 * Stand-in for the "SwxaJCE" JCA provider of the hardware cipher machine, which is not available
 * here. It is not the device's provider: it holds only what SignBase asks of it and does the work
 * in software. RSA signatures are handed on to the JDK's SunRsaSign provider, SM3withSM2
 * verification goes through ccit.security.bssp.sm2, and the "SM2" KeyFactory reads a DER
 * SubjectPublicKeyInfo. A caller registers it with Security.addProvider(new SwxaJCEProvider()).
 */
package stubs;

import ccit.security.bssp.sm2.SM2SignatureDer;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Registers each service as an anonymous Service whose newInstance builds the engine directly, so
 * each RSA engine is bound to its own algorithm name. SM3withSM2 only verifies. It buffers every
 * updated byte and checks the whole message in engineVerify, then empties the buffer. It accepts
 * only public keys from the "SM2" KeyFactory, which needs an EC key on the SM2 curve with an
 * uncompressed 65-byte point.
 */
public class SwxaJCEProvider extends Provider {
    private static final long serialVersionUID = 1L;
    private static final String EC_KEY_OID = "1.2.840.10045.2.1";
    private static final String SM2_CURVE_OID = "1.2.156.10197.1.301";

    public SwxaJCEProvider() {
        super("SwxaJCE", 1.0, "Stand-in for the SwxaJCE cipher machine provider");
        for (String alg : new String[] {"SHA1withRSA", "SHA256withRSA"}) {
            putService(new Service(this, "Signature", alg, RsaSignature.class.getName(), null, null) {
                public Object newInstance(Object param) {
                    return new RsaSignature(alg);
                }
            });
        }
        putService(new Service(this, "Signature", "SM3withSM2", Sm2Signature.class.getName(), null, null) {
            public Object newInstance(Object param) {
                return new Sm2Signature();
            }
        });
        putService(new Service(this, "KeyFactory", "SM2", Sm2KeyFactory.class.getName(), null, null) {
            public Object newInstance(Object param) {
                return new Sm2KeyFactory();
            }
        });
    }

    /** RSA signatures by the JDK's own provider. */
    static class RsaSignature extends SignatureSpi {
        private final Signature jdk;

        RsaSignature(String alg) {
            try {
                jdk = Signature.getInstance(alg, "SunRsaSign");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            jdk.initVerify(key);
        }

        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            jdk.initSign(key);
        }

        protected void engineUpdate(byte b) throws SignatureException {
            jdk.update(b);
        }

        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            jdk.update(b, off, len);
        }

        protected byte[] engineSign() throws SignatureException {
            return jdk.sign();
        }

        protected boolean engineVerify(byte[] sig) throws SignatureException {
            return jdk.verify(sig);
        }

        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }

    /** SM3withSM2 verification over the X||Y of an SM2 public key. */
    static class Sm2Signature extends SignatureSpi {
        private byte[] xy;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            if (!(key instanceof Sm2PublicKey)) {
                throw new InvalidKeyException("not an SM2 public key");
            }
            xy = ((Sm2PublicKey) key).xy;
            data.reset();
        }

        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            throw new InvalidKeyException("signing is not supported");
        }

        protected void engineUpdate(byte b) {
            data.write(b);
        }

        protected void engineUpdate(byte[] b, int off, int len) {
            data.write(b, off, len);
        }

        protected byte[] engineSign() throws SignatureException {
            throw new SignatureException("signing is not supported");
        }

        protected boolean engineVerify(byte[] sig) throws SignatureException {
            try {
                byte[] rs = SM2SignatureDer.sm2SignatureDerDecode(sig);
                return new ccit.security.bssp.sm2.Signature().VerifySm2SignatureByPubKey(xy, rs, data.toByteArray()) == 0;
            } catch (Exception e) {
                throw new SignatureException("bad SM2 signature encoding", e);
            } finally {
                data.reset();
            }
        }

        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }

    /** KeyFactory "SM2": public keys from a DER SubjectPublicKeyInfo only. */
    static class Sm2KeyFactory extends KeyFactorySpi {
        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            if (!(spec instanceof X509EncodedKeySpec)) {
                throw new InvalidKeySpecException("X509EncodedKeySpec expected");
            }
            byte[] der = ((X509EncodedKeySpec) spec).getEncoded();
            try {
                SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(der));
                byte[] point = info.getPublicKeyData().getBytes();
                if (EC_KEY_OID.equals(info.getAlgorithmId().getObjectId().getId())
                        && SM2_CURVE_OID.equals(info.getAlgorithmId().getParameters().toString())
                        && point.length == 65 && point[0] == 0x04) {
                    byte[] xy = new byte[64];
                    System.arraycopy(point, 1, xy, 0, 64);
                    return new Sm2PublicKey(der, xy);
                }
            } catch (Exception e) {
                throw new InvalidKeySpecException("not an SM2 SubjectPublicKeyInfo", e);
            }
            throw new InvalidKeySpecException("not an SM2 SubjectPublicKeyInfo");
        }

        protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("private keys stay in the device");
        }

        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported");
        }

        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("not supported");
        }
    }

    static class Sm2PublicKey implements PublicKey {
        private static final long serialVersionUID = 1L;
        private final byte[] der;
        final byte[] xy;

        Sm2PublicKey(byte[] der, byte[] xy) {
            this.der = der.clone();
            this.xy = xy;
        }

        public String getAlgorithm() {
            return "SM2";
        }

        public String getFormat() {
            return "X.509";
        }

        public byte[] getEncoded() {
            return der.clone();
        }
    }
}
