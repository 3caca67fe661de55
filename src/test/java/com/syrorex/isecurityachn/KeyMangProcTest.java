/*
 * Tests key management through KeyMangProc across the main key server and its backup: every
 * generated, loaded, unwrapped or deleted key must show up the same way on both, and a failure on
 * the backup must leave the main server without the key. Keys are read straight from each server
 * through the inherited helpers and server field, under keys of the form class, slash, label. The
 * tests also cover RSA key pairs with self certificates, PKCS12 import and export, encryption
 * certificates with their private key, and software keys.
 */
package com.syrorex.isecurityachn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.syrorex.isecurityachn.client.ClientConnection;
import com.syrorex.isecurityachn.client.ClientEnv;

import standin.KeyServer;

class KeyMangProcTest extends StandInTest {

    /**
     * A new KeyMangProc is built before each test, so a session opened in one test does not carry
     * into the next.
     */
    KeyMangProc keys;
    final CertificateDBProc db = new CertificateDBProc();
    /**
     * Created on first use and shared by every test in the class, so all certificates here chain
     * to one CA.
     */
    static TestCA ca;

    @BeforeEach
    void keys() throws Exception {
        keys = new KeyMangProc("", "");
    }

    static TestCA ca() throws Exception {
        if (ca == null) ca = new TestCA("CN=Key Test CA,O=Test,C=TW");
        return ca;
    }

    /**
     * Writes the private key and certificate as one PKCS12 entry under the password to a temp file
     * and returns the file.
     */
    static File pkcs12(KeyPair pair, X509Certificate cert, String password) throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("k", pair.getPrivate(), password.toCharArray(), new Certificate[] {cert});
        File file = File.createTempFile("key-", ".p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            p12.store(out, password.toCharArray());
        }
        return file;
    }

    @Test
    void desKeysAreMirroredOnTheBackupServer() throws Exception {
        keys.openSession("user", "pswd");
        // A generated DES3 key must have the same 24 secret bytes on the main server and on the
        // backup.
        KeyInfo generated = keyInfo("Secure", "DES3", "GEN" + tag);
        keys.genDESKey(generated);
        assertArrayEquals(mainKey("Secure/GEN" + tag).secret, backupKey("Secure/GEN" + tag).secret);
        assertEquals(24, mainKey("Secure/GEN" + tag).secret.length);

        // The 16 loaded bytes must reach the backup unchanged.
        byte[] value = loadDES("LOAD" + tag, random(16));
        assertArrayEquals(value, backupKey("Secure/LOAD" + tag).secret);

        KeyInfo wrapping = keyInfo("Secure", "DES3", "LOAD" + tag);
        // The loaded key wraps the generated one, and unwrapping under a new label must give the
        // generated secret on both servers.
        byte[] wrapped = keys.wrapKey(wrapping, generated);
        KeyInfo copy = keyInfo("Secure", "DES3", "COPY" + tag);
        keys.unWrapKey(wrapping, copy, wrapped);
        assertArrayEquals(mainKey("Secure/GEN" + tag).secret, mainKey("Secure/COPY" + tag).secret);
        assertArrayEquals(mainKey("Secure/GEN" + tag).secret, backupKey("Secure/COPY" + tag).secret);
        assertTrue(Arrays.stream(keys.getKeyList("Secure", "DES3"))
                .anyMatch(k -> ("COPY" + tag).equals(k.keyLabel)));

        // Deleting removes the key from both servers, and deleting it again is a key-not-found
        // error.
        keys.deleteKey(copy);
        assertNull(mainKey("Secure/COPY" + tag));
        assertNull(backupKey("Secure/COPY" + tag));
        assertThrows(ISecurityKeyNotFoundException.class, () -> keys.deleteKey(copy));
        // genRandom takes a bit count: 128 bits give 16 bytes.
        assertEquals(16, keys.genRandom(128).length);
        keys.closeSession();
    }

    @Test
    void aFailedBackupRollsTheKeyServerBack() throws Exception {
        // Loads TAKEN on the backup alone, through a borrowed connection returned to slot 0, so
        // that the two servers disagree.
        ClientConnection backup = ClientEnv.getKeyBackupConnection(0);
        backup.addBytes(keyInfo("Secure", "DES3", "TAKEN" + tag).getBytes());
        backup.addBytes(desKeyValue(random(24)).getBytes());
        backup.execute(ISecurityAPI.OP_KEY_LOAD_DESKEY);
        ClientEnv.returnKeyBackupConnection(0, backup);
        // genDESKey then meets the existing key on the backup and fails with key-exists, and the
        // main server ends up without the key.
        assertThrows(ISecurityKeyExistException.class,
                () -> keys.genDESKey(keyInfo("Secure", "DES3", "TAKEN" + tag)));
        assertNull(mainKey("Secure/TAKEN" + tag));

        // With false as the second argument, generation fails with an operation error and nothing
        // reaches the backup.
        assertThrows(ISecurityOperationException.class,
                () -> keys.genDESKey(keyInfo("Secure", "DES3", "FIXED" + tag), false));
        assertNull(backupKey("Secure/FIXED" + tag));

        // An empty key user is refused as a parameter error.
        KeyInfo noUser = keyInfo("Secure", "DES3", "NOUSER" + tag);
        noUser.keyUser = "";
        assertThrows(ISecurityParameterException.class, () -> keys.genDESKey(noUser));
    }

    @Test
    void rsaKeyPairAndSelfCertificate() throws Exception {
        // The public half is found on the main server and the private half on the backup, while a
        // label with no key gives a null modulus rather than an exception.
        PublicKey publicKey = genRSA("RSA" + tag);
        assertEquals(publicKey, mainKey("Public/RSA" + tag).publicKey);
        assertNotNull(backupKey("Private/RSA" + tag).privateKey);
        assertNull(keys.getRSAPublicKey(keyInfo("Public", "RSA", "NONE" + tag)).modulus);

        X509Certificate cert = ca().issue("CN=Self " + tag + ",O=Test,C=TW", publicKey, KeyUsage.digitalSignature);
        // loadSelfCertificate ties the certificate to the key label, and a certificate whose
        // public key differs from that label's key is a format error.
        db.loadSelfCertificate(TestCA.b64(cert), "RSA" + tag);
        assertEquals("RSA" + tag, db.getCertificatePrivateKeyLabelBySerial(TestCA.subject(ca().cert),
                TestCA.serial(cert)));
        X509Certificate other = ca().issue("CN=Other " + tag + ",O=Test,C=TW",
                TestCA.rsa().getPublic(), KeyUsage.digitalSignature);
        assertThrows(ISecurityFormatException.class, () -> db.loadSelfCertificate(TestCA.b64(other), "RSA" + tag));

        // Access to this key is granted to tester and refused to intruder and isec.
        assertTrue(keys.checkKeyAccessRight("RSA", "RSA" + tag, "tester"));
        assertFalse(keys.checkKeyAccessRight("RSA", "RSA" + tag, "intruder"));
        assertFalse(keys.checkKeyAccessRight("RSA", "RSA" + tag, "isec"));
    }

    @Test
    void pkcs12ImportAndExport() throws Exception {
        KeyPair pair = TestCA.rsa();
        X509Certificate cert = ca().issue("CN=P12 " + tag + ",O=Test,C=TW", pair.getPublic(), KeyUsage.digitalSignature);
        File file = pkcs12(pair, cert, "secret");
        // A wrong password is a password error. The right one stores the private key and links the
        // certificate to the label, and a second import under the same label is a key-exists
        // error.
        assertThrows(ISecurityPasswordException.class, () -> keys.importPKCS12("wrong", file.getPath(), "P12" + tag));
        keys.importPKCS12("secret", file.getPath(), "P12" + tag);
        assertEquals(pair.getPrivate(), mainKey("Private/P12" + tag).privateKey);
        assertEquals("P12" + tag, db.getCertificatePrivateKeyLabelBySerial(TestCA.subject(ca().cert),
                TestCA.serial(cert)));
        assertThrows(ISecurityKeyExistException.class, () -> keys.importPKCS12("secret", file.getPath(), "P12" + tag));

        // Export finds the certificate by issuer and serial and the key by label, and protects the
        // result with the new password, which must open it.
        byte[] exported = keys.exportPKCS12(TestCA.subject(ca().cert), TestCA.serial(cert), "P12" + tag, "again");
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(new ByteArrayInputStream(exported), "again".toCharArray());
        assertEquals(pair.getPrivate(), p12.getKey(p12.aliases().nextElement(), "again".toCharArray()));

        // Starts nine days back and lasts two, so the import fails and leaves no key under LATE,
        // which leaves that label free for the valid file.
        X509Certificate expired = ca().issue("CN=Late " + tag + ",O=Test,C=TW", pair.getPublic(),
                KeyUsage.digitalSignature, new Date(System.currentTimeMillis() - 9 * TestCA.DAY), 2);
        File late = pkcs12(pair, expired, "secret");
        assertThrows(ISecurityException.class, () -> keys.importPKCS12("secret", late.getPath(), "LATE" + tag));
        assertNull(mainKey("Private/LATE" + tag));
        keys.importPKCS12("secret", file.getPath(), "LATE" + tag);
    }

    @Test
    void encryptionCertificateAndItsPrivateKey() throws Exception {
        KeyPair pair = TestCA.rsa();
        X509Certificate cert = ca().issue("CN=Enc " + tag + ",O=Test,C=TW", pair.getPublic(), KeyUsage.keyEncipherment);
        String p7 = Base64.encode(CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(cert, ca().cert)).getEncoded("PKCS7"));
        // The private key goes in as Base64 of its PKCS8 bytes together with the PKCS7 path, and
        // the certificate is stored as self.
        keys.importEncCertPrivateKey(Base64.encode(pair.getPrivate().getEncoded()), p7, "ENC" + tag);
        assertEquals(pair.getPrivate(), mainKey("Private/ENC" + tag).privateKey);
        assertEquals(CertInfo.TYPE_SELF, new CertInfo(cert.getEncoded()).getCertType());

        X509Certificate other = ca().issue("CN=Enc2 " + tag + ",O=Test,C=TW",
                TestCA.rsa().getPublic(), KeyUsage.keyEncipherment);
        // This path holds only a certificate whose key differs from the private key, so the import
        // fails and neither the certificate nor the key is stored.
        String p7other = Base64.encode(CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(other)).getEncoded("PKCS7"));
        assertThrows(ISecurityException.class, () -> keys.importEncCertPrivateKey(
                Base64.encode(pair.getPrivate().getEncoded()), p7other, "ENC2" + tag));
        assertNull(new CertInfo(other.getEncoded()).getStatus());
        assertNull(mainKey("Private/ENC2" + tag));
    }

    @Test
    void softwareKeysAreMirroredWrappedAndDeleted() throws Exception {
        KeyInfo privateInfo = keyInfo("Private", "RSA", "SW" + tag);
        // Software RSA keys are mirrored too and are compared in the softwareKeys maps of both
        // servers, and the test holds KeyBackupSync.SW_WRAPPING_KEY at 24 bytes.
        keys.genSoftwareRSAKeyPair(privateInfo, keyInfo("Public", "RSA", "SW" + tag));
        KeyServer.Key key = server.main.keys.softwareKeys.get("Private/SW" + tag);
        assertEquals(key.privateKey, server.backup.keys.softwareKeys.get("Private/SW" + tag).privateKey);
        assertEquals(24, KeyBackupSync.SW_WRAPPING_KEY.length);
        assertTrue(Arrays.stream(keys.getSoftwareKeyList()).anyMatch(k -> ("SW" + tag).equals(k.keyLabel)));

        // Wraps the private key under an 8-byte caller key with DES and unwraps it under a new
        // label, and the copy must match on both servers.
        byte[] wrapping = random(8);
        byte[] wrapped = keys.wrapSoftwareRSAKeyByExplicKey(wrapping, "DES", privateInfo);
        keys.unWrapSoftwareKey(wrapping, "DES", "SWCOPY" + tag, wrapped);
        assertEquals(key.privateKey, server.main.keys.softwareKeys.get("Private/SWCOPY" + tag).privateKey);
        assertEquals(key.privateKey, server.backup.keys.softwareKeys.get("Private/SWCOPY" + tag).privateKey);

        // Deleting the software copy removes it from both servers.
        keys.deleteSoftwareKey(keyInfo("Private", "RSA", "SWCOPY" + tag));
        assertNull(server.main.keys.softwareKeys.get("Private/SWCOPY" + tag));
        assertNull(server.backup.keys.softwareKeys.get("Private/SWCOPY" + tag));
    }
}
