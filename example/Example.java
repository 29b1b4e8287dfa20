import ccit.security.bssp.base.CertParseBase;
import ccit.security.bssp.ex.CrypException;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Verifies a certificate file against its issuer's certificate file (each DER or Base64).
 * Usage: java -cp "target/classes:target/dependency/*" example/Example.java CERT ISSUER
 */
public class Example {
    public static void main(String[] args) throws Exception {
        byte[] cert = Files.readAllBytes(Paths.get(args[0]));
        byte[] issuer = Files.readAllBytes(Paths.get(args[1]));
        try {
            System.out.println("VerifyCert: " + new CertParseBase().VerifyCert(cert, issuer));
        } catch (CrypException e) {
            System.out.println("CrypException " + e.getErrorCode() + ": " + e.getMessage());
        }
    }
}
