/*
 * Covers SecurityUtil's static helpers: hashing part of a buffer, hex conversion in both
 * directions, and the message an exception builds from its fixed text, id and detail.
 */
package com.syrorex.isecurityachn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class SecurityUtilHashTest extends StandInTest {

    @Test
    void hashDigestsTheGivenRangeWithSha1AndMd5() throws Exception {
        byte[] data = "xxhello worldyy".getBytes();
        byte[] part = "hello world".getBytes();
        // Offset 2 and length 11 skip the xx and yy margins, so the result must equal the digest
        // of hello world alone; SHA1 and md5 show that names are matched regardless of case.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(part),
                SecurityUtil.hash("SHA1", data, 2, part.length));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(part),
                SecurityUtil.hash("md5", data, 2, part.length));
        // SHA256 is not among the names hash accepts.
        assertThrows(ISecurityAlgorithmException.class,
                () -> SecurityUtil.hash("SHA256", data, 0, data.length));
    }

    @Test
    void hexRoundTrip() {
        byte[] bin = {0x00, (byte) 0xAB, 0x7F, (byte) 0x80, 0x09};
        // Output is upper case, two digits per byte, with leading zeros kept, so 0x09 becomes 09.
        assertEquals("00AB7F8009", new String(SecurityUtil.bin2Hex(bin)));
        assertArrayEquals(bin, SecurityUtil.hex2Bin("00AB7F8009".getBytes()));
        // A trailing odd hex digit is dropped: ABC yields only the byte AB.
        assertArrayEquals(new byte[] {(byte) 0xAB}, SecurityUtil.hex2Bin("ABC".getBytes()));
    }

    @Test
    void exMsgHasTextIdAndMessage() {
        // getExMsg joins a fixed text, the numeric id and the detail with newlines; with no
        // detail, the last part reads null.
        assertEquals("此金鑰已存在\n30\nx", new ISecurityKeyExistException("x").getExMsg());
        assertEquals("i-Security 錯誤\n1\nnull", new ISecurityException().getExMsg());
    }
}
