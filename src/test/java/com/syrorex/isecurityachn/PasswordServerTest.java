/*
 * Checks PasswordServer's two PIN translation methods against blocks the test computes itself from
 * DES keys it loaded onto the key server. Each test loads fresh keys under tag-based labels and
 * has the method fill 8-byte output arrays the caller supplies. It then passes malformed arguments
 * to confirm which format exception each one raises.
 */
package com.syrorex.isecurityachn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PasswordServerTest extends StandInTest {

    final PasswordServer pins = new PasswordServer();

    @Test
    void pinTranslatedThroughSecAndKeyServers() throws Exception {
        byte[] pp = loadDES("PP" + tag, random(16));
        genRSA("PIN" + tag);
        RSAKeyValue publicKey = new KeyMangProc("", "").getRSAPublicKey(keyInfo("Public", "RSA", "PIN" + tag));
        byte[] block = new byte[8];
        pins.encryptPINTranslate("123456", publicKey, "PP" + tag, block);
        // The expected block is the PIN digits, zero-padded to 8 bytes and encrypted ECB under the
        // PP key.
        assertArrayEquals(SecurityUtilTest.ecb(pp, Arrays.copyOf("123456".getBytes(), 8)), block);
        // A 7-byte output buffer is rejected.
        assertThrows(ISecurityFormatException.class,
                () -> pins.encryptPINTranslate("1", publicKey, "PP" + tag, new byte[7]));
    }

    @Test
    void isoFormat0PinBlockUnderTwoKeys() throws Exception {
        // One letter plus the last seven tag characters gives an eight-character label; a
        // nine-character label is rejected below.
        String tx = "T" + tag.substring(1), id = "K" + tag.substring(1);
        byte[] txKey = loadDES(tx, random(16));
        byte[] idKey = loadDES(id, random(8));
        byte[] block1 = new byte[8], block2 = new byte[8];
        pins.encryptPINTranslateSUIP("1234", tx, id, "123456789012", block1, block2);
        // ISO format 0: 0, the PIN length 4, the PIN, then F padding to 16 hex digits. This is
        // XORed with four zeros followed by the 12 account digits, so 041234FFFFFFFFFF XOR
        // 0000123456789012.
        byte[] pin = SecurityUtil.hex2Bin("041234FFFFFFFFFF".getBytes());
        byte[] pan = SecurityUtil.hex2Bin("0000123456789012".getBytes());
        for (int i = 0; i < 8; i++) pin[i] ^= pan[i];
        // block1 is the ISO block encrypted under the 8-byte id key, and block2 is the same block
        // under the 16-byte tx key.
        assertArrayEquals(SecurityUtilTest.ecb(idKey, pin), block1);
        assertArrayEquals(SecurityUtilTest.ecb(txKey, pin), block2);

        // A two-digit PIN is an input-format error; the other calls fail on label length, an empty
        // label, a 4-digit account number and a 7-byte output buffer.
        assertThrows(ISecurityInputFormatException.class,
                () -> pins.encryptPINTranslateSUIP("12", tx, id, "123456789012", block1, block2));
        assertThrows(ISecurityFormatException.class,
                () -> pins.encryptPINTranslateSUIP("1234", "TOOLONGTX", id, "123456789012", block1, block2));
        assertThrows(ISecurityFormatException.class,
                () -> pins.encryptPINTranslateSUIP("1234", tx, "", "123456789012", block1, block2));
        assertThrows(ISecurityFormatException.class,
                () -> pins.encryptPINTranslateSUIP("1234", tx, id, "1234", block1, block2));
        assertThrows(ISecurityFormatException.class,
                () -> pins.encryptPINTranslateSUIP("1234", tx, id, "123456789012", new byte[7], block2));
    }
}
