package ccit.security.bssp.util;

public class Constants {
    /** SM2 with SM3 签名算法 OID */
    public static final String SM2_SIG_OID = "1.2.156.10197.1.501";
}
