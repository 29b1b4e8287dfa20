/*
 * JUnit tests of CertParseBase.VerifyCert and verifyCertificateByCrl on fixture files. They fix
 * the results: 0 for a matching issuer, and 1 for a mismatched RSA signature algorithm or a wrong
 * SM2 issuer. Unparseable, expired or wrongly keyed RSA input must raise CrypException -2147450875
 * with a telling message.
 */
package ccit.security.bssp.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ccit.security.bssp.ex.CrypException;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

public class CertParseBaseTest {
    /**
     * Paths resolve against the working directory. SignBaseTest reuses this helper.
     */
    static byte[] read(String name) throws Exception {
        return Files.readAllBytes(Paths.get("src/test/resources", name));
    }

    /**
     * fail() throws AssertionError, which the CrypException catch does not take, so a normal
     * return makes the test fail.
     */
    private static void assertVerifyFails(byte[] cert, byte[] issuer, String message) throws Exception {
        try {
            new CertParseBase().VerifyCert(cert, issuer);
            fail("CrypException expected");
        } catch (CrypException e) {
            assertEquals(-2147450875, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void verifiesRsaCertificateAgainstItsIssuer() throws Exception {
        byte[] user = read("rsa-user.der");
        byte[] ca = read("rsa-ca.der");
        assertEquals(0, new CertParseBase().VerifyCert(user, ca));
        // The same bytes Base64-encoded must give the same result, covering the text input path.
        assertEquals(0, new CertParseBase().VerifyCert(Base64.encode(user), Base64.encode(ca)));
        // signed with SHA384withRSA while the issuer carries SHA256withRSA
        assertEquals(1, new CertParseBase().VerifyCert(read("rsa-user384.der"), ca));
    }

    @Test
    public void rejectsBadRsaCertificates() throws Exception {
        // Bytes that are neither a certificate nor its Base64 form must report a parse failure.
        assertVerifyFails("no certificate".getBytes(), read("rsa-ca.der"), "failed");
        assertVerifyFails(read("rsa-expired.der"), read("rsa-ca.der"), "expired");
        // same issuer name, another key
        assertVerifyFails(read("rsa-user.der"), read("rsa-ca2.der"), "failed");
    }

    @Test
    public void checksCertificateAgainstCrl() throws Exception {
        byte[] crl = read("rsa.crl");
        assertFalse(CertParseBase.verifyCertificateByCrl(read("rsa-expired.der"), crl));
        assertTrue(CertParseBase.verifyCertificateByCrl(read("rsa-user.der"), crl));
    }

    @Test
    public void verifiesSm2CertificateAgainstItsIssuer() throws Exception {
        byte[] user = read("sm2user.der");
        byte[] ca = read("sm2ca.der");
        assertEquals(0, new CertParseBase().VerifyCert(user, ca));
        assertEquals(0, new CertParseBase().VerifyCert(Base64.encode(user), Base64.encode(ca)));
        // same name, another key; then another name
        assertEquals(1, new CertParseBase().VerifyCert(user, read("sm2ca2.der")));
        assertEquals(1, new CertParseBase().VerifyCert(user, read("sm2ca3.der")));
    }
}
