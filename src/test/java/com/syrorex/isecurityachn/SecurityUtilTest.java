/*
 * Checks SecurityUtil's symmetric and RSA operations by recomputing each expected result with the
 * JCE. Keys are loaded onto the key server under tag labels while the test keeps the same bytes,
 * so outputs can be compared directly. The static des, ecb and mac helpers are the reference
 * implementations. record polls the main server's transaction list and is also used by PKCS7Test.
 * The key-transfer tests also read the main and backup key maps directly to see where keys landed.
 */
package com.syrorex.isecurityachn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

import standin.CertStore;

class SecurityUtilTest extends StandInTest {

    final SecurityUtil util = new SecurityUtil();

    /** Triple DES (or DES for 8 bytes) as the test computes it itself. */
    static byte[] des(int opmode, String transform, byte[] key, byte[] data) throws Exception {
        // A 16-byte key is stretched to 24 bytes as K1 K2 K1, the two-key triple DES layout; 8
        // bytes select single DES, and 24 bytes are used as given.
        byte[] spec = key.length == 16 ? Arrays.copyOf(key, 24) : key;
        if (key.length == 16) System.arraycopy(key, 0, spec, 16, 8);
        String algorithm = key.length == 8 ? "DES" : "DESede";
        Cipher cipher = Cipher.getInstance(algorithm + "/" + transform);
        if (transform.startsWith("CBC")) {
            // CBC always starts from an all-zero IV here.
            cipher.init(opmode, new SecretKeySpec(spec, algorithm), new IvParameterSpec(new byte[8]));
        } else {
            cipher.init(opmode, new SecretKeySpec(spec, algorithm));
        }
        return cipher.doFinal(data);
    }

    static byte[] ecb(byte[] key, byte[] data) throws Exception {
        return des(Cipher.ENCRYPT_MODE, "ECB/NoPadding", key, data);
    }

    static byte[] mac(byte[] key, byte[] icv, byte[] data) throws Exception {
        // Zero-pads the data to a multiple of 8 (10 bytes become 16), XORs the ICV into the first
        // block, and returns the last CBC block as the MAC.
        byte[] chained = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        for (int i = 0; i < 8; i++) chained[i] ^= icv[i];
        byte[] all = des(Cipher.ENCRYPT_MODE, "CBC/NoPadding", key, chained);
        return Arrays.copyOfRange(all, all.length - 8, all.length);
    }

    @Test
    void encryptDecryptAndMacUnderAHeldKey() throws Exception {
        byte[] key = loadDES("ENC" + tag, random(16));
        byte[] data = "..0123456789abcdef..".getBytes();
        byte[] part = Arrays.copyOfRange(data, 2, 18);
        // Offset 2 and length 16 select 0123456789abcdef; decrypting the 16-byte result from
        // offset 0 must give that slice back.
        byte[] ecb = util.encrypt("3DES_ECB", "ENC" + tag, data, 2, 16);
        assertArrayEquals(ecb(key, part), ecb);
        assertArrayEquals(part, util.decrypt("3DES_ECB", "ENC" + tag, ecb, 0, 16));
        byte[] cbc = util.encrypt("3DES_CBC", "ENC" + tag, data, 2, 16);
        assertArrayEquals(des(Cipher.ENCRYPT_MODE, "CBC/NoPadding", key, part), cbc);
        assertArrayEquals(part, util.decrypt("3DES_CBC", "ENC" + tag, cbc, 0, 16));
        // An empty ICV array gives the same result as eight zero bytes, and the 10 input bytes are
        // zero-padded to 16.
        assertArrayEquals(mac(key, new byte[8], "abcdefghij".getBytes()),
                util.dataMAC("MAC", "ENC" + tag, new byte[0], "abcdefghij".getBytes(), 0, 10));

        // OFB is refused, length 5 is not a multiple of 8, an unknown label is reported as
        // missing, and empty or null data is a parameter error.
        assertThrows(ISecurityAlgorithmException.class, () -> util.encrypt("3DES_OFB", "ENC" + tag, data, 0, 16));
        assertThrows(ISecurityInputFormatException.class, () -> util.encrypt("3DES_ECB", "ENC" + tag, data, 0, 5));
        assertThrows(ISecurityKeyNotFoundException.class, () -> util.encrypt("3DES_ECB", "NONE" + tag, data, 0, 8));
        assertThrows(ISecurityParameterException.class, () -> util.encrypt("3DES_ECB", "ENC" + tag, new byte[0], 0, 0));
        assertThrows(ISecurityParameterException.class, () -> util.decrypt("3DES_ECB", "ENC" + tag, null, 0, 0));
    }

    @Test
    void explicitKeyCryptography() throws Exception {
        // A 24-byte key goes straight to DESede without stretching.
        byte[] key = random(24);
        byte[] data = "0123456789abcdefXYZ".getBytes();
        byte[] part = Arrays.copyOf(data, 16);
        byte[] enc = util.encryptByExplictKey("ECB", key, data, 0, 16);
        assertArrayEquals(ecb(key, part), enc);
        assertArrayEquals(part, util.decryptByExplictKey("ECB", key, enc, 0, 16));
        // The PKCS5 variants pad the 19 bytes to 24 and round-trip them exactly.
        byte[] padded = util.encryptByExplictKeyPKCS5("CBC", key, data, 0, data.length);
        assertArrayEquals(des(Cipher.ENCRYPT_MODE, "CBC/PKCS5Padding", key, data), padded);
        assertArrayEquals(data, util.decryptByExplictKeyPKCS5("CBC", key, padded, 0, padded.length));
        byte[] icv = random(8);
        assertArrayEquals(mac(key, icv, data), util.dataMACByExplictKey("MAC", key, icv, data, 0, data.length));
    }

    @Test
    void encryptedKeysMoveUnderAKeyEncryptingKey() throws Exception {
        byte[] kek = loadDES("KEK" + tag, random(16));
        byte[] key = loadDES("WORK" + tag, random(16));
        KeyInfo kekInfo = keyInfo("Secure", "DES3", "KEK" + tag);
        // The exported key is the 16-byte working key encrypted ECB under the KEK, without
        // padding.
        byte[] encrypted = util.getEncryptedKey(keyInfo("Secure", "DES3", "WORK" + tag), kekInfo);
        assertArrayEquals(ecb(kek, key), encrypted);

        util.loadEncryptedKey(keyInfo("Secure", "DES3", "LOADED" + tag), kekInfo, encrypted);
        // Loading stores the decrypted key on both the main and backup servers; a second load
        // under the same label fails.
        assertArrayEquals(key, mainKey("Secure/LOADED" + tag).secret);
        assertArrayEquals(key, backupKey("Secure/LOADED" + tag).secret);
        assertThrows(ISecurityKeyExistException.class,
                () -> util.loadEncryptedKey(keyInfo("Secure", "DES3", "LOADED" + tag), kekInfo, encrypted));

        // LOADED is cleared from both stores; BUSY is then generated and deleted only from main,
        // so a copy stays on backup.
        server.backup.keys.keys.remove("Secure/LOADED" + tag);
        server.main.keys.keys.remove("Secure/LOADED" + tag);
        new KeyMangProc("", "").genDESKey(keyInfo("Secure", "DES3", "BUSY" + tag));
        server.main.keys.keys.remove("Secure/BUSY" + tag);
        // The load still fails because of the backup copy, and main receives no key, so a failed
        // load leaves nothing behind.
        assertThrows(ISecurityKeyExistException.class,
                () -> util.loadEncryptedKey(keyInfo("Secure", "DES3", "BUSY" + tag), kekInfo, encrypted));
        assertNull(mainKey("Secure/BUSY" + tag));
        assertNotNull(mainKey("Secure/KEK" + tag));
        assertNotNull(backupKey("Secure/KEK" + tag));
    }

    @Test
    void keysWithRandomPasswordAndABCode() throws Exception {
        byte[] kek = loadDES("RKEK" + tag, random(24));
        byte[] rnd = new byte[8], rnd1 = new byte[8], rnd2 = new byte[8];
        // The call fills rnd, rnd1 and rnd2. Decrypting the returned bytes under the KEK gives the
        // new key; rnd decrypted under that key, with its last byte increased by one and
        // re-encrypted, must equal rnd1.
        byte[] encrypted = util.genEncryptedKeyWithRandom("Secure", "R" + tag, "RKEK" + tag, rnd, rnd1, rnd2);
        byte[] key = des(Cipher.DECRYPT_MODE, "ECB/NoPadding", kek, encrypted);
        byte[] r = des(Cipher.DECRYPT_MODE, "ECB/NoPadding", key, rnd);
        r[7]++;
        assertArrayEquals(ecb(key, r), rnd1);
        byte[] again1 = new byte[8], again2 = new byte[8];
        // Loading the same encrypted key with the same rnd under another label gives back
        // identical rnd1 and rnd2.
        util.loadEncryptedDESKeyWithRandom("Secure", "R2" + tag, "RKEK" + tag, encrypted, rnd, again1, again2);
        assertArrayEquals(rnd1, again1);
        assertArrayEquals(rnd2, again2);
        // An unknown KEK label fails before R3 is created, because the same R3 label succeeds on
        // the next call.
        assertThrows(ISecurityKeyNotFoundException.class, () -> util.genEncryptedKeyWithRandom("Secure",
                "R3" + tag, "NONE" + tag, rnd, rnd1, rnd2));
        util.genEncryptedKeyWithRandom("Secure", "R3" + tag, "RKEK" + tag, rnd, rnd1, rnd2);

        byte[] source = new byte[6], encPwd = new byte[8];
        // source gets six decimal digits; encPwd is those digits zero-padded to 8 bytes and
        // encrypted ECB under the KEK.
        util.genPassword(6, "RKEK" + tag, source, encPwd);
        assertTrue(new String(source).matches("[0-9]{6}"));
        assertArrayEquals(ecb(kek, Arrays.copyOf(source, 8)), encPwd);

        byte[] kcv = new byte[8], a = new byte[24], akcv = new byte[8], b = new byte[24], bkcv = new byte[8];
        // kcv is the KEK encrypted over eight zero bytes; a and b are 24-byte parts whose XOR is
        // the KEK, and akcv is a's check value.
        util.genABCode("Secure", "RKEK" + tag, kcv, a, akcv, b, bkcv);
        assertArrayEquals(ecb(kek, new byte[8]), kcv);
        assertArrayEquals(ecb(a, new byte[8]), akcv);
        for (int i = 0; i < 24; i++) assertEquals(kek[i], (byte) (a[i] ^ b[i]));
    }

    @Test
    void keyDiversification() throws Exception {
        byte[] key = loadDES("DIV" + tag, random(16));
        byte[] data = "12345678".getBytes();
        byte[] inverse = new byte[8];
        // The expected key is ECB of data followed by ECB of data with every bit flipped, so '1'
        // (0x31) becomes 0xCE; 8 + 8 bytes fill the 16 requested.
        for (int i = 0; i < 8; i++) inverse[i] = (byte) (data[i] ^ 0xFF);
        byte[] expected = Arrays.copyOf(ecb(key, data), 16);
        System.arraycopy(ecb(key, inverse), 0, expected, 8, 8);
        byte[] diversed = new byte[16];
        util.keyDiverse(data, "DIV" + tag, 16, diversed);
        assertArrayEquals(expected, diversed);
        byte[] odd = new byte[16];
        // The odd variant equals the plain one except bit 0 of each byte, which is set so every
        // byte has an odd number of one bits.
        util.keyDiverseOdd(data, "DIV" + tag, 16, odd);
        for (int i = 0; i < 16; i++) {
            assertEquals(1, Integer.bitCount(odd[i] & 0xFF) % 2);
            assertEquals(expected[i] & 0xFE, odd[i] & 0xFE);
        }
    }

    @Test
    void rsaCryptographySignaturesAndTheirRecords() throws Exception {
        KeyPair pair = TestCA.rsa();
        TestCA ca = new TestCA("CN=RSA CA " + tag + ",O=Test,C=TW");
        X509Certificate cert = ca.issue("CN=Signer " + tag + ",O=Test,C=TW", pair.getPublic(), KeyUsage.digitalSignature);
        // The key pair reaches the key server through a PKCS#12 import under the label RSA plus
        // the tag.
        new KeyMangProc("", "").importPKCS12("pw", KeyMangProcTest.pkcs12(pair, cert, "pw").getPath(), "RSA" + tag);
        KeyMangProc keys = new KeyMangProc("", "");

        RSAKeyValue publicKey = keys.getRSAPublicKey(keyInfo("Public", "RSA", "RSA" + tag));
        // Offset 2 and length 6 encrypt only the word secret.
        byte[] secret = util.encryptByRSA("PKCS1", publicKey, "xxsecret".getBytes(), 2, 6);
        assertArrayEquals("secret".getBytes(), util.decryptByRSA("PKCS1", "RSA" + tag, secret, 0, secret.length));

        Signature sha1 = Signature.getInstance("SHA1withRSA");
        sha1.initSign(pair.getPrivate());
        sha1.update("data".getBytes());
        byte[] signature = sha1.sign();
        // verify accepts a SHA1withRSA signature made outside the code under test and rejects it
        // for different data.
        assertTrue(util.verify("RSA" + tag, signature, "data".getBytes()));
        assertFalse(util.verify("RSA" + tag, signature, "other".getBytes()));

        String certB64 = TestCA.b64(cert);
        // rsaSign finds the private key from the certificate; its output is checked with the JCE
        // and with rsaVerify.
        byte[] signed = util.rsaSign(certB64, "SHA256", ("sign " + tag).getBytes());
        Signature sha256 = Signature.getInstance("SHA256withRSA");
        sha256.initVerify(pair.getPublic());
        sha256.update(("sign " + tag).getBytes());
        assertTrue(sha256.verify(signed));
        assertTrue(util.rsaVerify(certB64, "SHA256", ("sign " + tag).getBytes(), signed));
        assertFalse(util.rsaVerify(certB64, "SHA256", ("forged " + tag).getBytes(), signed));

        // Field 4 is 0 on success and 1 on failure, field 3 holds the signature bytes, and field 2
        // holds the certificate.
        assertEquals("0", record("Sign", "sign " + tag).field(4));
        assertArrayEquals(signed, record("Sign", "sign " + tag).fields[3]);
        assertEquals(certB64, record("Sign", "sign " + tag).field(2));
        assertEquals("0", record("Verify", "sign " + tag).field(4));
        assertEquals("1", record("Verify", "forged " + tag).field(4));
    }

    /** Waits for the transaction record of that type whose signed data is given. */
    static CertStore.TxRecord record(String type, String data) throws Exception {
        // Polls up to 100 times, 50 ms apart (about five seconds), since the record may not exist
        // yet when the call returns; each scan holds the lock on server.main.
        for (int i = 0; i < 100; i++) {
            synchronized (server.main) {
                for (CertStore.TxRecord r : server.main.certs.records) {
                    if (r.field(5).equals(type) && r.field(1).equals(data)) return r;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type + " record for " + data);
    }
}
