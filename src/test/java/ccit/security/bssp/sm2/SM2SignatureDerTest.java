/*
 * Checks that sm2SignatureDerDecode left-pads a one-byte r to 32 bytes and drops the 0x00 sign
 * byte of a 33-byte s, using a hand-built DER sequence.
 */
package ccit.security.bssp.sm2;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SM2SignatureDerTest {
    @Test
    public void padsShortValuesAndDropsSignByte() throws Exception {
        // SEQUENCE { INTEGER 5, INTEGER 0x00 FF..FF (33 bytes) }
        byte[] der = new byte[2 + 3 + 2 + 33];
        der[0] = 0x30;
        // 38 = 3 bytes for INTEGER 5 plus 35 for the second INTEGER (tag, length, 33 value bytes).
        // der[7] stays 0x00 as its sign byte.
        der[1] = 38;
        der[2] = 0x02;
        der[3] = 1;
        der[4] = 5;
        der[5] = 0x02;
        der[6] = 33;
        byte[] expected = new byte[64];
        // r = 5 ends the first 32-byte half; s fills the second half with 0xff.
        expected[31] = 5;
        for (int i = 0; i < 32; i++) {
            der[8 + i] = (byte) 0xff;
            expected[32 + i] = (byte) 0xff;
        }
        assertArrayEquals(expected, SM2SignatureDer.sm2SignatureDerDecode(der));
    }
}
