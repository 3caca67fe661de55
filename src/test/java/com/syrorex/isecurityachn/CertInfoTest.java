/*
 * Tests certificate metadata: CertInfo read from DER and from PKCS7 bytes, with and without fields
 * held in the store; CertificateProc's Base64 round trip and public key extraction; the validating
 * setters of CertInfo; and X500NameStruct parsing and formatting. Each test builds its own
 * certificates with TestCA. The store-held fields in the first test appear only after the
 * certificate has been loaded through CertificateDBProc, so that load must come before the second
 * CertInfo is built.
 */
package com.syrorex.isecurityachn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Vector;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class CertInfoTest extends StandInTest {

    @Test
    void certInfoOfAPlainAndAPkcs7Certificate() throws Exception {
        TestCA ca = new TestCA("CN=Info CA,O=Test,C=TW");
        KeyPair keys = TestCA.rsa();
        X509Certificate cert = ca.issue("CN=Alice,OU=Dev,O=Test,C=TW", keys.getPublic(),
                KeyUsage.keyEncipherment);

        // The one-argument constructor reads what the certificate itself holds, and status stays
        // null because nothing has been loaded into the store yet.
        CertInfo info = new CertInfo(cert.getEncoded());
        // Names come back in reverse of the order given at issue, with the country first, so each
        // expected string is the issued DN reversed.
        assertEquals("C=TW,O=Test,CN=Info CA", info.getIssuerName().getX500NameString());
        assertEquals("C=TW,O=Test,OU=Dev,CN=Alice", info.getSubjectName().getX500NameString());
        assertEquals(TestCA.serial(cert), info.getSerialNumber());
        // The end date is compared as text in CertInfo.DATE_FORMAT, so this check follows whatever
        // pattern that constant holds.
        assertEquals(new SimpleDateFormat(CertInfo.DATE_FORMAT).format(cert.getNotAfter()),
                info.getEndDate());
        // A certificate carrying only keyEncipherment maps to USAGE_ENC.
        assertEquals(CertInfo.USAGE_ENC, info.getKeyUsage());
        assertNull(info.getStatus());

        // Loading the certificate as a partner under the name id alice is what fills type, status,
        // old/new and name id in the CertInfo below.
        new CertificateDBProc().loadPartnerCertificate(TestCA.b64(cert), "alice");
        info = new CertInfo(cert.getEncoded(), false);
        assertEquals(CertInfo.TYPE_PARTNER, info.getCertType());
        assertEquals(CertInfo.STATUS_VALID, info.getStatus());
        assertEquals(CertInfo.OLDNEW_NEW, info.getOldNew());
        assertEquals("alice", info.getNameId());

        // The PKCS7 path holds the leaf and then the CA, and CertInfo reads the leaf's serial and
        // stored name id from it; these PKCS7 cases pass true where the plain certificate above
        // passed false.
        byte[] p7 = CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(cert, ca.cert)).getEncoded("PKCS7");
        assertEquals(TestCA.serial(cert), new CertInfo(p7, true).getSerialNumber());
        assertEquals("alice", new CertInfo(p7, true).getNameId());
        // Bytes that are not a certificate give a format error, while null input gives a not-found
        // error instead.
        assertThrows(ISecurityFormatException.class, () -> new CertInfo("no".getBytes()));
        assertThrows(ISecurityDataNotFoundException.class, () -> new CertInfo(null));
    }

    @Test
    void certificateBase64AndPublicKey() throws Exception {
        TestCA ca = new TestCA("CN=Key CA,O=Test,C=TW");
        CertificateProc proc = new CertificateProc();
        // Encoding and then decoding must give back the exact DER bytes, and padding in the middle
        // of the text makes decoding fail with a format error.
        String b64 = proc.encodeCertBase64(ca.cert.getEncoded());
        assertArrayEquals(ca.cert.getEncoded(), proc.decodeCertBase64(b64));
        assertThrows(ISecurityFormatException.class, () -> proc.decodeCertBase64("AB=C"));

        // The modulus and exponent are unsigned big-endian bytes, so they are read back with
        // signum 1, and this CA key is 1024 bits.
        RSAKeyValue key = proc.getCertPublicKey(ca.cert.getEncoded());
        RSAPublicKey expected = (RSAPublicKey) ca.keys.getPublic();
        assertEquals(expected.getModulus(), new java.math.BigInteger(1, key.modulus));
        assertEquals(1024, key.modulusBits);
        assertEquals(expected.getPublicExponent(), new java.math.BigInteger(1, key.publicExp));
    }

    @Test
    void settersCheckTheirValues() throws Exception {
        // Each setter validates its input and keeps the old value on failure, which is why the
        // start date still reads as first set after two rejected dates.
        CertInfo info = new CertInfo();
        // Dates have fourteen digits, year, month, day, hour, minute and second, so month 13 is
        // rejected and a ten-digit value is too short.
        info.setStartDate("20260101120000");
        assertThrows(ISecurityParameterException.class, () -> info.setStartDate("20261301120000"));
        assertThrows(ISecurityParameterException.class, () -> info.setEndDate("2026010112"));
        assertEquals("20260101120000", info.getStartDate());
        // Lower-case input is accepted and normalised to the constant while an unknown word is
        // rejected, and status, old/new and type below follow the same rule.
        info.setKeyUsage("sign");
        assertEquals(CertInfo.USAGE_SIGN, info.getKeyUsage());
        assertThrows(ISecurityParameterException.class, () -> info.setKeyUsage("Verify"));
        info.setStatus("revoked");
        assertEquals(CertInfo.STATUS_REVOKED, info.getStatus());
        assertThrows(ISecurityParameterException.class, () -> info.setStatus("Gone"));
        info.setOldNew("OLD");
        assertEquals(CertInfo.OLDNEW_OLD, info.getOldNew());
        assertThrows(ISecurityParameterException.class, () -> info.setOldNew("Newer"));
        info.setCertType("ca");
        assertEquals(CertInfo.TYPE_CA, info.getCertType());
        // setCertType accepts CA but rejects TYPE_USER, so not every type constant is valid input.
        assertThrows(ISecurityParameterException.class, () -> info.setCertType(CertInfo.TYPE_USER));
    }

    @Test
    void x500NameParseAndFormat() throws Exception {
        // This DN starts at CN, so the OU values are stored in reverse: the vector holds a, then
        // b.
        X500NameStruct name = new X500NameStruct();
        name.putX500NameString("CN=x,OU=b,OU=a,O=A\\,B,C=TW");
        assertEquals(new Vector<String>(Arrays.asList("a", "b")), name.organizationUnitName);
        // The escaped comma becomes a plain comma in the value, and neither formatter escapes it
        // again, so the output shows O=A,B.
        assertEquals("A,B", name.organizationName);
        assertEquals("C=TW,O=A,B,OU=a,OU=b,CN=x", name.getX500NameString());
        assertEquals("CN=x,OU=b,OU=a,O=A,B,C=TW", name.getX500NameStringInverse());

        // A DN that starts at the country keeps its order, and getBytes followed by the byte
        // constructor round trips every field, including L.
        name.putX500NameString("C=TW,O=Bank,OU=Ops,CN=y,L=Taipei");
        X500NameStruct copy = new X500NameStruct(name.getBytes());
        assertEquals("C=TW,O=Bank,OU=Ops,CN=y,L=Taipei", copy.getX500NameString());
        // Five bytes that don't form a full name give a struct with no country instead of an
        // exception.
        assertNull(new X500NameStruct(new byte[] {0, 0, 0, 9, 1}).countryName);
        // Empty text, a trailing comma and a trailing backslash are all format errors.
        assertThrows(ISecurityFormatException.class, () -> name.putX500NameString(""));
        assertThrows(ISecurityFormatException.class, () -> name.putX500NameString("CN=x,"));
        assertThrows(ISecurityFormatException.class, () -> name.putX500NameString("CN=x\\"));

        // Given country first, the OU values keep their written order, a then b, the same vector
        // the CN-first string produced after reversal.
        name.putX500NameString("C=TW,O=Bank,OU=a,OU=b");
        assertEquals(new Vector<String>(Arrays.asList("a", "b")), name.organizationUnitName);
    }
}
