/*
 * Checked exception that DERToObj throws for certificate or CRL parse failures. The original
 * exception is kept as the cause.
 */
package ccit.security.bssp.ex;

/**
 * 证书、CRL 解析失败时抛出
 */
public class CCITSecurityException extends Exception {
    private static final long serialVersionUID = 1L;

    public CCITSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
