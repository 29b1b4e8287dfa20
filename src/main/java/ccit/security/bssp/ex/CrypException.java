/*
 * Checked exception that carries a numeric code next to its message. Callers and tests branch on
 * getErrorCode() rather than on the message text.
 */
package ccit.security.bssp.ex;

/**
 * 密码运算异常，携带错误码（如 -2147450875 证书验证失败、-2147450878 私钥错误、-2147483641 公钥错误）
 */
public class CrypException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public CrypException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
