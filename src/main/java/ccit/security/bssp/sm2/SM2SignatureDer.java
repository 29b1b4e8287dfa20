package ccit.security.bssp.sm2;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;

/**
 * SM2 签名的 DER 编码 SEQUENCE { r INTEGER, s INTEGER } 转换为 64 字节的 r||s
 */
public class SM2SignatureDer {
    public static byte[] sm2SignatureDerDecode(byte[] der) throws IOException {
        ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(der);
        byte[] rs = new byte[64];
        for (int i = 0; i < 2; i++) {
            // 去掉符号位 0x00，不足 32 字节左补 0
            BigInteger v = DERInteger.getInstance(seq.getObjectAt(i)).getValue();
            System.arraycopy(Signature.to32(v), 0, rs, 32 * i, 32);
        }
        return rs;
    }
}
