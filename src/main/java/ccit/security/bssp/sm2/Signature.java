/*
 * Verifies an SM2 signature given as raw r||s over a raw public key X||Y. It checks the input
 * lengths and the ranges of r and s, then builds the curve and points with BouncyCastle. It
 * computes e as SM3 of Z||message, where Z is SM3 over the fixed user ID, the curve parameters and
 * the key. The signature is accepted when (e + x1) mod N equals r, with x1 the x coordinate of sG
 * + tP. Results are 0 or an int code; nothing is thrown for a bad signature.
 */
package ccit.security.bssp.sm2;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2 签名验证（GB/T 32918.2），杂凑算法 SM3，用户 ID 为默认的 "1234567812345678"
 */
public class Signature {
    private static final BigInteger P = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger A = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
    private static final BigInteger B = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    private static final BigInteger N = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
    private static final BigInteger GX = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    private static final BigInteger GY = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
    private static final byte[] USER_ID = "1234567812345678".getBytes();

    /** 签名不正确 */
    private static final int SIGNATURE_INVALID = -2147483647;
    /** 公钥或签名长度错误 */
    private static final int INPUT_ERROR = -2147483641;

    /**
     * @param publicKeyXY 公钥 X||Y，64 字节
     * @param signature 签名 r||s，64 字节
     * @param src 原文
     * @return 0 验证通过，否则为错误码
     */
    public int VerifySm2SignatureByPubKey(byte[] publicKeyXY, byte[] signature, byte[] src) {
        // This check returns INPUT_ERROR, not SIGNATURE_INVALID. src is not checked and must be
        // non-null, or m.write below throws.
        if (publicKeyXY == null || publicKeyXY.length != 64 || signature == null || signature.length != 64) {
            return INPUT_ERROR;
        }
        BigInteger r = new BigInteger(1, copy(signature, 0));
        BigInteger s = new BigInteger(1, copy(signature, 32));
        // Both r and s must lie in [1, N-1].
        if (r.signum() == 0 || r.compareTo(N) >= 0 || s.signum() == 0 || s.compareTo(N) >= 0) {
            return SIGNATURE_INVALID;
        }
        // t = (r + s) mod N; a zero t is rejected.
        BigInteger t = r.add(s).mod(N);
        if (t.signum() == 0) {
            return SIGNATURE_INVALID;
        }
        ECCurve curve = new ECCurve.Fp(P, A, B);
        ECPoint g = curve.createPoint(GX, GY, false);
        ECPoint pub = curve.createPoint(new BigInteger(1, copy(publicKeyXY, 0)), new BigInteger(1, copy(publicKeyXY, 32)), false);

        // e = SM3(Z || M)，Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA)
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // ENTL is the ID length in bits as two big-endian bytes. The 16-byte ID gives 128, written
        // as 0x00 then 0x80, since write(int) keeps only the low 8 bits.
        z.write(USER_ID.length * 8 >> 8);
        z.write(USER_ID.length * 8);
        z.write(USER_ID, 0, USER_ID.length);
        for (BigInteger v : new BigInteger[] {A, B, GX, GY}) {
            // Each parameter is padded to exactly 32 bytes so that Z has a fixed layout.
            z.write(to32(v), 0, 32);
        }
        // The caller's 64 key bytes are hashed as xA||yA exactly as given.
        z.write(publicKeyXY, 0, 64);
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(SM3.hash(z.toByteArray()), 0, 32);
        m.write(src, 0, src.length);
        BigInteger e = new BigInteger(1, SM3.hash(m.toByteArray()));

        // The point at infinity has no x coordinate, so it cannot match r.
        ECPoint point = g.multiply(s).add(pub.multiply(t));
        if (point.isInfinity()) {
            return SIGNATURE_INVALID;
        }
        BigInteger x1 = point.getX().toBigInteger();
        return e.add(x1).mod(N).equals(r) ? 0 : SIGNATURE_INVALID;
    }

    /**
     * Takes 32 bytes from off. Callers have already ensured the arrays hold 64 bytes.
     */
    private static byte[] copy(byte[] b, int off) {
        byte[] out = new byte[32];
        System.arraycopy(b, off, out, 0, 32);
        return out;
    }

    /** 大整数转换为 32 字节大端数组，去掉符号位、左补 0 */
    static byte[] to32(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        // Keeps the low 32 bytes: a 33-byte toByteArray() with a leading 0x00 sign byte loses it,
        // and a one-byte value 5 lands at out[31].
        int n = b.length > 32 ? 32 : b.length;
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }
}
