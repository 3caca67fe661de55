/*
 * Tests the certificate checks and online operations of CertificateProc against entries loaded
 * through CertificateDBProc. verifyCertificate maps each failure to its own exception type, while
 * verifyCertificateSelf only answers true or false. The RADB, CRL and OCSP checks work from issuer
 * and serial and read the status, CRL or OCSP settings stored before them. The last test takes a
 * new key through certificate request, issue, revocation and CRL download.
 */
package com.syrorex.isecurityachn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class CertificateProcTest extends StandInTest {

    final CertificateProc proc = new CertificateProc();
    final CertificateDBProc db = new CertificateDBProc();

    /** A test CA held in the store as a CA. */
    TestCA registeredCA(String cn) throws Exception {
        TestCA ca = new TestCA("CN=" + cn + " " + tag + ",O=Test,C=TW");
        db.loadCACertificate(TestCA.b64(ca.cert), cn + tag);
        return ca;
    }

    /**
     * Issues a signing certificate and loads it as a partner under cn, because verifyCertificate
     * rejects certificates that are not in the store.
     */
    X509Certificate partner(TestCA ca, String cn) throws Exception {
        X509Certificate cert = ca.issue("CN=" + cn + " " + tag + ",O=Test,C=TW",
                TestCA.rsa().getPublic(), KeyUsage.digitalSignature);
        db.loadPartnerCertificate(TestCA.b64(cert), cn);
        return cert;
    }

    @Test
    void verifyCertificateAnswersEachStatus() throws Exception {
        TestCA ca = registeredCA("Verify CA");
        X500NameStruct issuer = TestCA.subject(ca.cert);
        // A stored partner with a stored CA and Valid status passes.
        assertTrue(proc.verifyCertificate(partner(ca, "Valid").getEncoded()));

        X509Certificate revoked = partner(ca, "Revoked");
        // A status set in the store turns into its own exception: Revoked into
        // ISecurityRevokedException and Suspend into ISecuritySuspendException.
        db.updateCertificateStatus(issuer, TestCA.serial(revoked), "Revoked");
        assertThrows(ISecurityRevokedException.class, () -> proc.verifyCertificate(revoked.getEncoded()));
        X509Certificate suspended = partner(ca, "Suspended");
        db.updateCertificateStatus(issuer, TestCA.serial(suspended), "Suspend");
        assertThrows(ISecuritySuspendException.class, () -> proc.verifyCertificate(suspended.getEncoded()));
        // Starts nine days back and lasts two, so it is expired. It was never loaded, yet it gives
        // the expiry error rather than the not-registered one, and the orphan and forged
        // certificates likewise fail on their issuer first.
        X509Certificate expired = ca.issue("CN=Expired,C=TW", TestCA.rsa().getPublic(), KeyUsage.digitalSignature,
                new Date(System.currentTimeMillis() - 9 * TestCA.DAY), 2);
        assertThrows(ISecurityExpiredException.class, () -> proc.verifyCertificate(expired.getEncoded()));
        X509Certificate orphan = new TestCA("CN=Unknown CA " + tag + ",C=TW").issue("CN=Orphan,C=TW",
                TestCA.rsa().getPublic(), KeyUsage.digitalSignature);
        assertThrows(ISecurityIssuerNotFoundException.class, () -> proc.verifyCertificate(orphan.getEncoded()));
        // The forging CA has the same DN as the stored CA but a different key, so the issuer is
        // found and its signature check fails.
        X509Certificate forged = new TestCA("CN=Verify CA " + tag + ",O=Test,C=TW").issue("CN=Forged,C=TW",
                TestCA.rsa().getPublic(), KeyUsage.digitalSignature);
        assertThrows(ISecurityIssuerVerifyException.class, () -> proc.verifyCertificate(forged.getEncoded()));
        X509Certificate unknown = ca.issue("CN=Unregistered,C=TW", TestCA.rsa().getPublic(), KeyUsage.digitalSignature);
        assertThrows(ISecurityNotRegisterException.class, () -> proc.verifyCertificate(unknown.getEncoded()));
        // Bytes that aren't a certificate give the general verify exception.
        assertThrows(ISecurityVerifyException.class, () -> proc.verifyCertificate("junk".getBytes()));

        X509Certificate listed = partner(ca, "Listed");
        File crl = File.createTempFile("verify-", ".crl");
        Files.write(crl.toPath(), ca.crl(new Date(), listed).getEncoded());
        db.updateCRL(issuer, crl.getPath());
        // The CRL makes the certificate revoked although its stored status was never changed, and
        // the message text is compared exactly.
        ISecurityException ex = assertThrows(ISecurityRevokedException.class,
                () -> proc.verifyCertificate(listed.getEncoded()));
        assertEquals("憑證廢止(CRL)", ex.getMessage());
    }

    @Test
    void partnerCertificateThroughOcsp() throws Exception {
        TestCA ca = registeredCA("OCSP CA");
        X500NameStruct issuer = TestCA.subject(ca.cert);
        X509Certificate responder = partner(ca, "Responder");
        // The OCSP URL, the responder and the responder's CA are all set for the issuer before any
        // OCSP check.
        db.setOCSPURL(issuer, "http://ocsp.test/" + tag);
        db.setOCSPResponderCertIssuerSerial(issuer, issuer, TestCA.serial(responder));
        db.setOCSPResponderCACertIssuerSerial(issuer, issuer, TestCA.serial(ca.cert));
        X509Certificate cert = partner(ca, "Checked");

        assertTrue(proc.verifyCertificate(cert.getEncoded()));
        // The OCSP answer follows the stored status: Valid passes, Revoked throws the revoked
        // exception, and Suspend throws only the general verify exception.
        assertTrue(proc.verifyCertificateFromOCSP(issuer, TestCA.serial(cert)));
        db.updateCertificateStatus(issuer, TestCA.serial(cert), "Revoked");
        assertThrows(ISecurityRevokedException.class, () -> proc.verifyCertificateFromOCSP(issuer, TestCA.serial(cert)));
        db.updateCertificateStatus(issuer, TestCA.serial(cert), "Suspend");
        assertThrows(ISecurityVerifyException.class, () -> proc.verifyCertificateFromOCSP(issuer, TestCA.serial(cert)));
    }

    @Test
    void selfRadbAndCrlChecks() throws Exception {
        TestCA ca = registeredCA("Check CA");
        X500NameStruct issuer = TestCA.subject(ca.cert);
        X509Certificate cert = partner(ca, "Checked");
        // The self check passes a partner and the CA itself, and answers false rather than
        // throwing for an expired certificate or an unknown issuer.
        assertTrue(proc.verifyCertificateSelf(cert.getEncoded()));
        assertTrue(proc.verifyCertificateSelf(ca.cert.getEncoded()));
        X509Certificate expired = ca.issue("CN=Gone,C=TW", TestCA.rsa().getPublic(), KeyUsage.digitalSignature,
                new Date(System.currentTimeMillis() - 9 * TestCA.DAY), 2);
        assertFalse(proc.verifyCertificateSelf(expired.getEncoded()));
        assertFalse(proc.verifyCertificateSelf(new TestCA("CN=Stranger,C=TW")
                .issue("CN=S,C=TW", TestCA.rsa().getPublic(), KeyUsage.digitalSignature).getEncoded()));

        // The RADB check reads the stored entry: an unknown serial throws
        // ISecurityOthersException, while expiry, suspension and revocation each have their own
        // exception.
        assertTrue(proc.verifyCertificateFromRADB(issuer, TestCA.serial(cert)));
        assertThrows(ISecurityOthersException.class, () -> proc.verifyCertificateFromRADB(issuer, "ABCDEF"));
        db.loadPartnerCertificate(TestCA.b64(expired), "gone");
        assertThrows(ISecurityExpiredException.class, () -> proc.verifyCertificateFromRADB(issuer, TestCA.serial(expired)));
        db.updateCertificateStatus(issuer, TestCA.serial(cert), "Suspend");
        assertThrows(ISecuritySuspendException.class, () -> proc.verifyCertificateFromRADB(issuer, TestCA.serial(cert)));
        db.updateCertificateStatus(issuer, TestCA.serial(cert), "Revoked");
        assertThrows(ISecurityRevokedException.class, () -> proc.verifyCertificateFromRADB(issuer, TestCA.serial(cert)));

        // Before any CRL is loaded for the issuer, the CRL check is a not-found error. After
        // loading, false means the serial is listed and true means it is absent, even for a stored
        // certificate that has expired.
        assertThrows(ISecurityDataNotFoundException.class, () -> proc.verifyCertificateFromCRL(issuer, TestCA.serial(cert)));
        File crl = File.createTempFile("check-", ".crl");
        Files.write(crl.toPath(), ca.crl(new Date(), cert).getEncoded());
        db.updateCRL(issuer, crl.getPath());
        assertFalse(proc.verifyCertificateFromCRL(issuer, TestCA.serial(cert)));
        assertTrue(proc.verifyCertificateFromCRL(issuer, TestCA.serial(expired)));
        assertThrows(ISecurityDataNotFoundException.class, () -> proc.verifyCertificateFromCRL(new X500NameStruct(), "1"));
    }

    @Test
    void aUsersWholePathFromKeyToRevocation() throws Exception {
        // genRSA makes the key pair under this label, and getCSR takes the label twice along with
        // the subject and usage, refusing an unknown usage.
        genRSA("USER" + tag);
        X500NameStruct subject = new X500NameStruct();
        subject.putX500NameString("C=TW,O=Test,OU=Users,CN=User " + tag);
        String csr = proc.getCSR("USER" + tag, "USER" + tag, subject, "sign");
        assertThrows(ISecurityParameterException.class, () -> proc.getCSR("USER" + tag, "USER" + tag, subject, "Verify"));
        // The CA answers with a Base64 certificate whose subject and usage match the request.
        String cert = proc.onLineRequestCertificate(csr, "http://ca.test/request");
        CertInfo info = new CertInfo(Base64.decode(cert));
        assertEquals("C=TW,O=Test,OU=Users,CN=User " + tag, info.getSubjectName().getX500NameString());
        assertEquals(CertInfo.USAGE_SIGN, info.getKeyUsage());

        // Loading the certificate as self ties it to the key label, after which verifyCertificate
        // passes.
        db.loadSelfCertificate(cert, "USER" + tag);
        assertTrue(proc.verifyCertificate(Base64.decode(cert)));
        // After the online revocation, the CRL downloaded to the file and loaded into the store
        // lists the serial, and a null URL is a URL error.
        proc.onLineRevokeCertificate(info.getIssuerName(), info.getSerialNumber(), "pass", "http://ca.test/revoke");
        File crl = File.createTempFile("online-", ".crl");
        proc.onLineGetCRL(crl.getPath(), "http://ca.test/crl");
        db.updateCRL(info.getIssuerName(), crl.getPath());
        assertFalse(proc.verifyCertificateFromCRL(info.getIssuerName(), info.getSerialNumber()));
        assertThrows(ISecurityURLException.class, () -> proc.onLineGetCRL(crl.getPath(), null));
    }
}
