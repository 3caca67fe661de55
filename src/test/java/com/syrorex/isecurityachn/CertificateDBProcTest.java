/*
 * Tests the certificate store through CertificateDBProc: loading partner, CA and self
 * certificates, lookups by issuer and serial, by subject and usage or by common name, chain
 * building, expiry cleanup, CRL import, per-issuer URLs and OCSP certificates, status changes and
 * argument checks. Each test issues fresh certificates from its own TestCA and loads them before
 * querying, because every query reads stored entries rather than the certificates in memory. Names
 * and labels carry the inherited tag, and lists are searched with has() rather than compared
 * whole, since they may also hold other entries.
 */
package com.syrorex.isecurityachn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class CertificateDBProcTest extends StandInTest {

    final CertificateDBProc db = new CertificateDBProc();
    /**
     * Today as eight digits, the form that the expiry and CRL queries take.
     */
    final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    static PublicKey key() throws Exception {
        return TestCA.rsa().getPublic();
    }

    /**
     * Matches on serial number only, and treats a null array as no match because the store's list
     * queries return null rather than an empty array when nothing fits.
     */
    static boolean has(CertInfo[] infos, X509Certificate cert) {
        return infos != null && Arrays.stream(infos).anyMatch(i -> TestCA.serial(cert).equals(i.serialNumber));
    }

    /**
     * Builds a name struct from DN text for the queries that take an X500NameStruct.
     */
    static X500NameStruct name(String name) throws Exception {
        X500NameStruct struct = new X500NameStruct();
        struct.putX500NameString(name);
        return struct;
    }

    @Test
    void lookupsBySerialSubjectAndUsage() throws Exception {
        TestCA ca = new TestCA("CN=Lookup CA " + tag + ",O=Test,C=TW");
        X500NameStruct issuer = TestCA.subject(ca.cert);
        String subject = "CN=Bob " + tag + ",O=Test,C=TW";
        // Both certificates have signing usages, since digitalSignature and nonRepudiation both
        // count as sign. The older one starts five days back and lasts 365 days, so both are
        // valid, and the queries below expect the older one as Old and the other as New.
        X509Certificate older = ca.issue(subject, key(), KeyUsage.digitalSignature,
                new Date(System.currentTimeMillis() - 5 * TestCA.DAY), 365);
        X509Certificate newer = ca.issue(subject, key(), KeyUsage.nonRepudiation);
        db.loadPartnerCertificate(TestCA.b64(older), "bob");
        db.loadPartnerCertificate(TestCA.b64(newer), "bob");

        // Lookup by issuer and serial returns the stored certificate as Base64, equal to
        // TestCA.b64 of the same certificate.
        assertEquals(TestCA.b64(newer), db.getCertificateBySerial(issuer, TestCA.serial(newer)));
        CertInfo[] news = db.getCertificateBySubjectAndUsage(issuer, name(subject), "sign", "new");
        assertEquals(1, news.length);
        assertEquals(TestCA.serial(newer), news[0].serialNumber);
        // Usage and old/new words are matched regardless of case.
        CertInfo[] olds = db.getCertificateBySubjectAndUsage(issuer, name(subject), "Sign", "Old");
        assertEquals(TestCA.serial(older), olds[0].serialNumber);
        // With no encryption certificate for this subject, the query gives null, while an unknown
        // serial throws instead.
        assertNull(db.getCertificateBySubjectAndUsage(issuer, name(subject), "Encrypt", "New"));
        assertThrows(ISecurityCertNotFoundException.class, () -> db.getCertificateBySerial(issuer, "ABC"));

        X509Certificate self = ca.issue("CN=Self " + tag + ",O=Test,C=TW", key(), KeyUsage.digitalSignature);
        // The self certificate arrives in a PKCS7 path with its CA, and the label passed becomes
        // its private key label. The CA was never loaded on its own, so its presence in
        // getAllCACertInfos comes from this path.
        byte[] p7 = CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(self, ca.cert)).getEncoded("PKCS7");
        db.loadSelfCertificateByPKCS7(Base64.encode(p7), "SELFKEY" + tag);
        assertEquals("SELFKEY" + tag, db.getCertificatePrivateKeyLabelBySerial(issuer, TestCA.serial(self)));
        assertTrue(has(db.getAllCACertInfos(), ca.cert));
        // A partner certificate has no private key label, so asking for one is a not-found error.
        assertThrows(ISecurityDataNotFoundException.class,
                () -> db.getCertificatePrivateKeyLabelBySerial(issuer, TestCA.serial(older)));
    }

    @Test
    void listsByTypeSubjectAndCommonName() throws Exception {
        TestCA ca = new TestCA("CN=List CA " + tag + ",O=Test,C=TW");
        X509Certificate partner = ca.issue("CN=Carol " + tag + ",O=Test,C=TW", key(), KeyUsage.digitalSignature);
        X509Certificate self = ca.issue("CN=Dave " + tag + ",O=Test,C=TW", key(), KeyUsage.digitalSignature);
        db.loadPartnerCertificate(TestCA.b64(partner), "carol");
        // The CA is loaded under a name id, which CertInfo then reports for the CA certificate.
        db.loadCACertificate(TestCA.b64(ca.cert), "listca" + tag);
        db.loadSelfCertificateByPKCS7(Base64.encode(CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(self, ca.cert)).getEncoded("PKCS7")), "DAVE" + tag);
        assertEquals("listca" + tag, new CertInfo(ca.cert.getEncoded()).getNameId());

        assertTrue(has(db.getAllPartnerCertInfos(), partner));
        // Each list holds only its own type: the self certificate is missing from the partner
        // list, and the partner is missing from the CA list.
        assertTrue(!has(db.getAllPartnerCertInfos(), self) && has(db.getAllSelfCertInfos(), self));
        assertTrue(has(db.getAllCACertInfos(), ca.cert) && !has(db.getAllCACertInfos(), partner));
        assertTrue(has(db.getPartnerCertInfosBySubject(TestCA.subject(partner)), partner));
        // The CN lookup takes the bare common name, not a DN, and finds only partners, so Dave,
        // loaded as self, gives null.
        assertTrue(has(db.getPartnerCertInfosBySubjectCN("Carol " + tag), partner));
        assertNull(db.getPartnerCertInfosBySubjectCN("Dave " + tag));
    }

    @Test
    void chainRunsUpToTheSelfSignedCA() throws Exception {
        // Root issues sub and sub issues the user, and both CAs are loaded so that the chain can
        // be walked from the store.
        TestCA root = new TestCA("CN=Root " + tag + ",O=Test,C=TW");
        TestCA sub = root.sub("CN=Sub " + tag + ",O=Test,C=TW");
        X509Certificate user = sub.issue("CN=Erin " + tag + ",O=Test,C=TW", key(), KeyUsage.digitalSignature);
        db.loadCACertificate(TestCA.b64(root.cert), "root");
        db.loadCACertificate(TestCA.b64(sub.cert), "sub");
        db.loadPartnerCertificate(TestCA.b64(user), "erin");

        // The chain runs from the given certificate through each stored issuer to the self-signed
        // root, leaf first: user, sub, root.
        CertInfo[] chain = db.getCertChain(new CertInfo(user.getEncoded()));
        assertEquals(3, chain.length);
        assertEquals(TestCA.serial(user), chain[0].serialNumber);
        assertEquals(TestCA.serial(sub.cert), chain[1].serialNumber);
        assertEquals(TestCA.serial(root.cert), chain[2].serialNumber);
        // An empty CertInfo gives the chain nothing to start from and is a not-found error.
        assertThrows(ISecurityDataNotFoundException.class, () -> db.getCertChain(new CertInfo()));
    }

    @Test
    void expiredCertificatesAreListedAndRemoved() throws Exception {
        TestCA ca = new TestCA("CN=Expiry CA " + tag + ",O=Test,C=TW");
        // Starts ten days back and lasts five, so it expired about five days ago, while the second
        // certificate is still valid.
        X509Certificate expired = ca.issue("CN=Old " + tag + ",O=Test,C=TW", key(),
                KeyUsage.digitalSignature, new Date(System.currentTimeMillis() - 10 * TestCA.DAY), 5);
        X509Certificate valid = ca.issue("CN=Young " + tag + ",O=Test,C=TW", key(), KeyUsage.digitalSignature);
        db.loadPartnerCertificate(TestCA.b64(expired), "old");
        db.loadPartnerCertificate(TestCA.b64(valid), "young");

        // The cut-off is today, so the expired certificate is listed and the valid one is not.
        CertInfo[] list = db.getExpiredCertInfos(today);
        assertTrue(has(list, expired) && !has(list, valid));
        // Removal uses the same cut-off: afterwards the expired serial is gone and the valid one
        // is still returned.
        db.removeCertificatesByExpireDate(today);
        X500NameStruct issuer = TestCA.subject(ca.cert);
        assertThrows(ISecurityCertNotFoundException.class,
                () -> db.getCertificateBySerial(issuer, TestCA.serial(expired)));
        assertEquals(TestCA.b64(valid), db.getCertificateBySerial(issuer, TestCA.serial(valid)));
        // Month 13 and a dashed date both fail the eight-digit date check.
        assertThrows(ISecurityParameterException.class, () -> db.getExpiredCertInfos("20261332"));
        assertThrows(ISecurityParameterException.class, () -> db.removeCertificatesByExpireDate("2026-1-1"));
    }

    @Test
    void crlEntriesWithinTheDays() throws Exception {
        TestCA ca = new TestCA("CN=CRL CA " + tag + ",O=Test,C=TW");
        // The CA is loaded under a name id because getCRLCertInfos picks the CRL by that name id.
        db.loadCACertificate(TestCA.b64(ca.cert), "crlca" + tag);
        X509Certificate held = ca.issue("CN=Held " + tag + ",O=Test,C=TW", key(), KeyUsage.digitalSignature);
        X509Certificate other = ca.issue("CN=Other " + tag + ",O=Test,C=TW", key(), KeyUsage.digitalSignature);
        db.loadPartnerCertificate(TestCA.b64(held), "held");
        File file = File.createTempFile("crl-", ".crl");
        // The CRL lists two serials, but only held is in the store, and updateCRL reads the CRL
        // from the file path it is given.
        Files.write(file.toPath(), ca.crl(new Date(), held, other).getEncoded());
        db.updateCRL(TestCA.subject(ca.cert), file.getPath());

        // Entries revoked from today to today are returned, and since their order is not fixed,
        // held is picked out by serial.
        CertInfo[] revoked = db.getCRLCertInfos("crlca" + tag, today, today);
        assertEquals(2, revoked.length);
        CertInfo heldInfo = has(new CertInfo[] {revoked[0]}, held) ? revoked[0] : revoked[1];
        CertInfo otherInfo = heldInfo == revoked[0] ? revoked[1] : revoked[0];
        assertEquals("Held " + tag, heldInfo.subjectName.commonName);
        assertEquals(TestCA.serial(other), otherInfo.serialNumber);
        // A listed serial with no stored certificate gives an entry with its serial but no subject
        // name.
        assertNull(otherInfo.subjectName);
        // A day range with no revocations gives null.
        assertNull(db.getCRLCertInfos("crlca" + tag, "20000101", "20000102"));

        Files.write(file.toPath(), "not a crl".getBytes());
        // A file that isn't a CRL is a format error, and a four-digit date is a parameter error.
        assertThrows(ISecurityFormatException.class, () -> db.updateCRL(TestCA.subject(ca.cert), file.getPath()));
        assertThrows(ISecurityParameterException.class, () -> db.getCRLCertInfos("x", "2026", today));
    }

    @Test
    void urlsOcspCertificatesAndRenewString() throws Exception {
        TestCA ca = new TestCA("CN=URL CA " + tag + ",O=Test,C=TW");
        X500NameStruct issuer = TestCA.subject(ca.cert);
        // An issuer has no CRL URL until one is set, and reading it first is a not-found error.
        assertThrows(ISecurityDataNotFoundException.class, () -> db.getCRLURL(issuer));
        db.setCRLURL(issuer, "http://crl.test/" + tag);
        assertEquals("http://crl.test/" + tag, db.getCRLURL(issuer));
        // Without a URL of its own, the issuer gets the default OCSP URL, and once setOCSPURL is
        // called, the issuer's own URL wins.
        db.setDefaultOCSPURL("http://ocsp.default/");
        assertEquals("http://ocsp.default/", db.getOCSPURL(issuer));
        db.setOCSPURL(issuer, "http://ocsp.test/" + tag);
        assertEquals("http://ocsp.test/" + tag, db.getOCSPURL(issuer));

        // The renew string behaves like the CRL URL: not found until set, then returned as stored.
        assertThrows(ISecurityDataNotFoundException.class, () -> db.getCARenewString(issuer));
        db.setCARenewString(issuer, "renew " + tag);
        assertEquals("renew " + tag, db.getCARenewString(issuer));

        X509Certificate signer = ca.issue("CN=Signer " + tag + ",O=Test,C=TW", key(), KeyUsage.digitalSignature);
        X509Certificate responder = ca.issue("CN=Resp " + tag + ",O=Test,C=TW", key(), KeyUsage.digitalSignature);
        db.loadPartnerCertificate(TestCA.b64(signer), "s");
        db.loadPartnerCertificate(TestCA.b64(responder), "r");
        db.loadCACertificate(TestCA.b64(ca.cert), "c");
        // Until the references are set, the signer lookup is a certificate-not-found error. Each
        // setter takes the issuer being configured, then the issuer and serial of a certificate
        // already in the store, and each getter returns that certificate as Base64.
        assertThrows(ISecurityCertNotFoundException.class, () -> db.getOCSPSignerCert(issuer));
        db.setOCSPSignerCertIssuerSerial(issuer, issuer, TestCA.serial(signer));
        db.setOCSPResponderCertIssuerSerial(issuer, issuer, TestCA.serial(responder));
        db.setOCSPResponderCACertIssuerSerial(issuer, issuer, TestCA.serial(ca.cert));
        assertEquals(TestCA.b64(signer), db.getOCSPSignerCert(issuer));
        assertEquals(TestCA.b64(responder), db.getOCSPResponderCert(issuer));
        assertEquals(TestCA.b64(ca.cert), db.getOCSPResponderCACert(issuer));
    }

    @Test
    void statusAndRemovalBySerial() throws Exception {
        TestCA ca = new TestCA("CN=Status CA " + tag + ",O=Test,C=TW");
        X509Certificate cert = ca.issue("CN=Fay " + tag + ",O=Test,C=TW", key(), KeyUsage.digitalSignature);
        db.loadPartnerCertificate(TestCA.b64(cert), "fay");
        X500NameStruct issuer = TestCA.subject(ca.cert);
        // Status words are case-insensitive, and a CertInfo read afterwards from the same
        // certificate shows the new status.
        db.updateCertificateStatus(issuer, TestCA.serial(cert), "suspend");
        assertEquals(CertInfo.STATUS_SUSPEND, new CertInfo(cert.getEncoded()).getStatus());
        assertThrows(ISecurityParameterException.class,
                () -> db.updateCertificateStatus(issuer, TestCA.serial(cert), "Lost"));

        // Removing the same serial a second time finds nothing and throws.
        db.removeCertificateBySerial(issuer, TestCA.serial(cert));
        assertThrows(ISecurityCertNotFoundException.class,
                () -> db.removeCertificateBySerial(issuer, TestCA.serial(cert)));
    }

    /**
     * Each call fails on its arguments: an empty name struct or a null serial counts as missing
     * data, blank certificate text is also missing data, and an unknown usage or old/new word is a
     * parameter error.
     */
    @Test
    void argumentsAreCheckedBeforeConnecting() throws Exception {
        X500NameStruct empty = new X500NameStruct();
        X500NameStruct some = name("CN=x");
        assertThrows(ISecurityDataNotFoundException.class, () -> db.getCertificateBySerial(empty, "1"));
        assertThrows(ISecurityDataNotFoundException.class, () -> db.getCertificateBySerial(some, null));
        assertThrows(ISecurityDataNotFoundException.class, () -> db.setOCSPURL(empty, "u"));
        assertThrows(ISecurityDataNotFoundException.class,
                () -> db.setOCSPSignerCertIssuerSerial(some, empty, "1"));
        assertThrows(ISecurityParameterException.class,
                () -> db.getCertificateBySubjectAndUsage(some, some, "Verify", "New"));
        assertThrows(ISecurityParameterException.class,
                () -> db.getCertificateBySubjectAndUsage(some, some, "Sign", "Newest"));
        assertThrows(ISecurityDataNotFoundException.class, () -> db.loadCACertificate(" ", "x"));
    }
}
