/*
 * JUnit tests of SignBase's RSA and SM2 sign and verify calls, with the SwxaJCE provider
 * registered once before all tests. Verification returns 0 or -2147483647 for a bad signature.
 * Unusable key bytes raise CrypException, read through errorCode: -2147450878 for a private key
 * and -2147483641 for a public key.
 */
package ccit.security.bssp.base;

import static ccit.security.bssp.base.CertParseBaseTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import ccit.security.bssp.ex.CrypException;

import java.security.Security;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SwxaJCEProvider;

public class SignBaseTest {
    private static final byte[] DATA = "hello".getBytes();
    private static final byte[] ALTERED = "hellO".getBytes();

    @BeforeClass
    public static void registerProvider() {
        // Security.addProvider skips a provider whose name is already installed, so repeated
        // registration does not add a second one.
        Security.addProvider(new SwxaJCEProvider());
    }

    /**
     * Lets a lambda throw the checked CrypException, which the java.util.function types cannot.
     */
    interface Call {
        Object run() throws CrypException;
    }

    /**
     * Returns the code of the thrown exception. If run returns normally, fail() throws, so the
     * final return is only there for the compiler.
     */
    private static int errorCode(Call call) {
        try {
            call.run();
        } catch (CrypException e) {
            return e.getErrorCode();
        }
        fail("CrypException expected");
        return 0;
    }

    @Test
    public void signsAndVerifies() throws Exception {
        byte[] sd = SignBase.sign("SHA256withRSA", read("rsa-user.key"), DATA);
        byte[] pub = read("rsa-user.pub");
        assertEquals(0, SignBase.verify("SHA256withRSA", pub, DATA, sd));
        // ALTERED differs from DATA in the case of one letter, so the result must be the
        // bad-signature code rather than an exception.
        assertEquals(-2147483647, SignBase.verify("SHA256withRSA", pub, ALTERED, sd));
        assertEquals(-2147450878, errorCode(() -> SignBase.sign("SHA256withRSA", "no key".getBytes(), DATA)));
        assertEquals(-2147483641, errorCode(() -> SignBase.verify("SHA256withRSA", "no key".getBytes(), DATA, sd)));
    }

    @Test
    public void verifiesWithCertificate() throws Exception {
        byte[] sd = read("rsa-user-sha256.sig");
        assertEquals(0, SignBase.verifyWithCert("SHA256withRSA", read("rsa-user.der"), DATA, sd));
        // The CA key did not make sd, so it must be rejected with the bad-signature code.
        assertEquals(-2147483647, SignBase.verifyWithCert("SHA256withRSA", read("rsa-ca.der"), DATA, sd));
    }

    @Test
    public void signsAndVerifiesThroughSwxaJCE() throws Exception {
        byte[] sd = SignBase.signWithRSAPrivateKey("SHA256withRSA", read("rsa-user.key"), DATA);
        // SHA256withRSA signatures are deterministic, so this route must reproduce the stored
        // signature byte for byte.
        assertArrayEquals(read("rsa-user-sha256.sig"), sd);
        byte[] pub = read("rsa-user.pub");
        assertEquals(0, SignBase.verifyWithEXTPublicKey("SHA256withRSA", pub, DATA, sd));
        assertEquals(-2147483647, SignBase.verifyWithEXTPublicKey("SHA256withRSA", pub, ALTERED, sd));
    }

    @Test
    public void verifiesSm2ThroughSwxaJCE() throws Exception {
        byte[] pub = read("sm2user.pub");
        byte[] sd = read("sm2user-sm3.sig");
        assertNotNull(SignBase.getPublicKeyFormByteArray(pub));
        // An RSA key yields null here rather than an exception.
        assertNull(SignBase.getPublicKeyFormByteArray(read("rsa-user.pub")));
        assertEquals(0, SignBase.verifyWithECCEXTPublicKey("SM3withSM2", pub, DATA, sd));
        assertEquals(-2147483647, SignBase.verifyWithECCEXTPublicKey("SM3withSM2", pub, ALTERED, sd));
        assertEquals(-2147483641, errorCode(() -> SignBase.verifyWithECCEXTPublicKey("SM3withSM2", "no key".getBytes(), DATA, sd)));
    }
}
