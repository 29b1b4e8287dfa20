/*
 * Computes the SM3 hash of a whole byte array in one call. hash pads the message to whole 64-byte
 * blocks and runs compress on each block in order over an eight-word chaining value that starts
 * from IV. It then writes those words out big-endian as 32 bytes. No state survives between calls.
 */
package ccit.security.bssp.sm2;

/**
 * SM3 杂凑算法（GB/T 32905），输出 32 字节
 */
public class SM3 {
    private static final int[] IV = {0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600,
            0xa96f30bc, 0x163138aa, 0xe38dee4d, 0xb0fb0e4e};

    public static byte[] hash(byte[] msg) {
        // 填充：0x80，补 0 至 56 (mod 64) 字节，再附 64 位大端的比特长度
        int len = ((msg.length + 8) / 64 + 1) * 64;
        byte[] m = new byte[len];
        System.arraycopy(msg, 0, m, 0, msg.length);
        m[msg.length] = (byte) 0x80;
        // The bit length is computed as a long so that inputs of 256 MiB or more do not overflow
        // int. The loop stores it big-endian in the last 8 bytes.
        long bits = (long) msg.length * 8;
        for (int i = 0; i < 8; i++) {
            m[len - 1 - i] = (byte) (bits >>> (8 * i));
        }
        // The clone keeps compress, which updates its array in place, from changing the shared IV.
        int[] v = IV.clone();
        for (int off = 0; off < len; off += 64) {
            compress(v, m, off);
        }
        byte[] out = new byte[32];
        for (int i = 0; i < 32; i++) {
            // Output byte i is byte i%4, counted from the most significant, of word i/4; for
            // example, out[0] is the top byte of v[0].
            out[i] = (byte) (v[i / 4] >>> (24 - 8 * (i % 4)));
        }
        return out;
    }

    /**
     * Expands the block into 68 words and runs 64 rounds. The 64 words w[j]^w[j+4] are formed
     * inline in tt1 instead of being stored. The round registers are then XORed into v, which
     * chains to the next block.
     */
    private static void compress(int[] v, byte[] m, int off) {
        int[] w = new int[68];
        for (int j = 0; j < 16; j++) {
            int p = off + 4 * j;
            w[j] = (m[p] & 0xff) << 24 | (m[p + 1] & 0xff) << 16 | (m[p + 2] & 0xff) << 8 | (m[p + 3] & 0xff);
        }
        for (int j = 16; j < 68; j++) {
            int x = w[j - 16] ^ w[j - 9] ^ Integer.rotateLeft(w[j - 3], 15);
            w[j] = x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23)
                    ^ Integer.rotateLeft(w[j - 13], 7) ^ w[j - 6];
        }
        int a = v[0], b = v[1], c = v[2], d = v[3], e = v[4], f = v[5], g = v[6], h = v[7];
        for (int j = 0; j < 64; j++) {
            int a12 = Integer.rotateLeft(a, 12);
            // Java masks the rotation distance, so j up to 63 rotates by j mod 32, as SM3
            // prescribes. The constant changes at round 16.
            int ss1 = Integer.rotateLeft(a12 + e + Integer.rotateLeft(j < 16 ? 0x79cc4519 : 0x7a879d8a, j), 7);
            int ss2 = ss1 ^ a12;
            // XOR for rounds 0 to 15; majority and choose functions from round 16 on.
            int ff = j < 16 ? a ^ b ^ c : (a & b) | (a & c) | (b & c);
            int gg = j < 16 ? e ^ f ^ g : (e & f) | (~e & g);
            int tt1 = ff + d + ss2 + (w[j] ^ w[j + 4]);
            int tt2 = gg + h + ss1 + w[j];
            d = c;
            c = Integer.rotateLeft(b, 9);
            b = a;
            a = tt1;
            h = g;
            g = Integer.rotateLeft(f, 19);
            f = e;
            e = tt2 ^ Integer.rotateLeft(tt2, 9) ^ Integer.rotateLeft(tt2, 17);
        }
        v[0] ^= a; v[1] ^= b; v[2] ^= c; v[3] ^= d;
        v[4] ^= e; v[5] ^= f; v[6] ^= g; v[7] ^= h;
    }
}
