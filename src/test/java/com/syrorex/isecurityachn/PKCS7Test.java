/*
 * Exercises PKCS#7 signing, parsing, verification and enveloped-data decoding against the server
 * that the base class starts. The signer helper creates one shared test CA on its first call and
 * loads that CA's certificate. On each call it issues and registers a signing certificate whose
 * RSA key pair was generated on the key server under the given label. The signed and enveloped
 * helpers build inputs for the other tests. Checks on transaction records go through
 * SecurityUtilTest.record, and each label carries the per-instance tag so runs don't collide in
 * the server's shared key and certificate stores.
 */
package com.syrorex.isecurityachn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorex.isecurityachn.wrapper.CTCBPKCS7Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class PKCS7Test extends StandInTest {

    /**
     * Static and never reset, so every certificate issued in this class chains to the one CA
     * certificate loaded under pkcs7ca.
     */
    static TestCA ca;

    /** A registered certificate whose private key the key server holds under the label. */
    static X509Certificate signer(String label) throws Exception {
        // The CA is built and loaded into the certificate database only on the first call; later
        // calls reuse it and only issue a new leaf certificate.
        if (ca == null) {
            ca = new TestCA("CN=PKCS7 CA,O=Test,C=TW");
            new CertificateDBProc().loadCACertificate(TestCA.b64(ca.cert), "pkcs7ca");
        }
        // The public key comes from genRSA, so the private half stays on the key server under the
        // same label, where signing with this certificate can find it.
        X509Certificate cert = ca.issue("CN=" + label + ",O=Test,C=TW", genRSA(label), KeyUsage.digitalSignature);
        new CertificateDBProc().loadSelfCertificate(TestCA.b64(cert), label);
        return cert;
    }

    /**
     * Returns a base64 envelope with one SHA1/RSA signature over data. The certificate's private
     * key must be on the key server, as the keyless case further down shows.
     */
    static String signed(String data, X509Certificate cert) throws Exception {
        PKCS7SignatureProc proc = new PKCS7SignatureProc();
        proc.setDataContentByString(data);
        proc.sign(TestCA.b64(cert), "SHA1", "RSA");
        return proc.getSignedEnvelopByString();
    }

    /**
     * Builds the envelope with Bouncy Castle directly, using AES-128-CBC and one key-transport
     * recipient per certificate, so decoding is tested against data the code under test did not
     * produce.
     */
    static String enveloped(String content, X509Certificate... recipients) throws Exception {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        for (X509Certificate recipient : recipients) {
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
        }
        return Base64.encode(generator.generate(new CMSProcessableByteArray(content.getBytes()),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
    }

    @Test
    void signAStringAndParseAndVerifyIt() throws Exception {
        X509Certificate cert = signer("P7A" + tag);
        PKCS7SignatureProc proc = new PKCS7SignatureProc();
        proc.setTransId("TX" + tag);
        proc.setDataContentByString("data " + tag);
        // Algorithm names are lower case here but upper case elsewhere, so this also checks that
        // names are matched regardless of case.
        proc.sign(TestCA.b64(cert), "sha1", "rsa");
        String envelope = proc.getSignedEnvelopByString();
        // The Sign record is found by its data field: field 6 holds the transaction id set before
        // signing, and field 2 holds the signer certificate in base64.
        assertEquals("TX" + tag, SecurityUtilTest.record("Sign", "data " + tag).field(6));
        assertEquals(TestCA.b64(cert), SecurityUtilTest.record("Sign", "data " + tag).field(2));

        PKCS7SignatureProc parsed = new PKCS7SignatureProc();
        parsed.parseSignedEnvelopString(envelope);
        assertEquals("data " + tag, parsed.getDataContentString());
        SignerInfo signer = new SignerInfo(TestCA.b64(cert), "SHA1", "RSA");
        // Equality with a newly built SignerInfo shows the parsed signer carries the same
        // certificate and algorithm names.
        assertTrue(parsed.getSigners()[0].equals(signer));
        parsed.setTransId("VTX" + tag);
        parsed.verify(signer);
        CertificateDBProc db = new CertificateDBProc();
        // Once the certificate is marked Revoked, verify fails, but verifyNoCertVerify still
        // succeeds, which shows it does not consult certificate status.
        db.updateCertificateStatus(TestCA.subject(ca.cert), TestCA.serial(cert), "Revoked");
        assertThrows(ISecurityRevokedException.class, () -> parsed.verify(signer));
        parsed.verifyNoCertVerify(signer);
        // Field 4 of the Verify record is 0 for a successful check, and field 6 takes the id set
        // on the parsed processor.
        assertEquals("VTX" + tag, SecurityUtilTest.record("Verify", "data " + tag).field(6));
        assertEquals("0", SecurityUtilTest.record("Verify", "data " + tag).field(4));
        X509Certificate other = signer("P7B" + tag);
        SignerInfo stranger = new SignerInfo(TestCA.b64(other), "SHA1", "RSA");
        // A second registered certificate is not the envelope's signer, so both verify forms
        // reject it.
        assertThrows(ISecurityVerifyException.class, () -> parsed.verify(stranger));
        assertThrows(ISecurityVerifyException.class, () -> parsed.verifyNoCertVerify(stranger));

        // Issued with a start date nine days in the past; signing with it still works, but verify
        // then reports ISecurityExpiredException.
        X509Certificate late = ca.issue("CN=P7L" + tag + ",O=Test,C=TW", genRSA("P7L" + tag),
                KeyUsage.digitalSignature, new Date(System.currentTimeMillis() - 9 * TestCA.DAY), 2);
        new CertificateDBProc().loadSelfCertificate(TestCA.b64(late), "P7L" + tag);
        PKCS7SignatureProc lateParsed = new PKCS7SignatureProc();
        lateParsed.parseSignedEnvelopString(signed("late " + tag, late));
        assertThrows(ISecurityExpiredException.class,
                () -> lateParsed.verify(new SignerInfo(TestCA.b64(late), "SHA1", "RSA")));
    }

    @Test
    void twoSignersFromAFileIntoAFile() throws Exception {
        X509Certificate first = signer("P7C" + tag), second = signer("P7D" + tag);
        File data = File.createTempFile("p7-", ".txt");
        Files.write(data.toPath(), ("file " + tag).getBytes());
        PKCS7SignatureProc proc = new PKCS7SignatureProc();
        proc.setDataContentByFile(data.getPath());
        // A second sign call on the same processor adds a signer rather than replacing the first,
        // as the count of 2 after parsing shows.
        proc.sign(TestCA.b64(first), "SHA1", "RSA");
        proc.sign(TestCA.b64(second), "SHA1", "RSA");
        File envelope = File.createTempFile("p7-", ".p7b");
        proc.getSignedEnvelopByFile(envelope.getPath());

        PKCS7SignatureProc parsed = new PKCS7SignatureProc();
        parsed.parseSignedEnvelopFile(envelope.getPath());
        assertEquals(2, parsed.getSigners().length);
        // Naming the second signer shows that verify finds the matching signer in the envelope
        // instead of using the first one.
        parsed.verify(new SignerInfo(TestCA.b64(second), "SHA1", "RSA"));
        File out = File.createTempFile("p7-", ".out");
        parsed.getDataContentFile(out.getPath());
        assertEquals("file " + tag, new String(Files.readAllBytes(out.toPath())));
        // A missing path fails as soon as the content is set, before any signing happens.
        assertThrows(ISecurityFileNotFoundException.class, () -> proc.setDataContentByFile(data.getPath() + ".none"));
    }

    @Test
    void aSignatureThatFailsAndTheChecksBeforeConnecting() throws Exception {
        X509Certificate cert = signer("P7E" + tag);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // The signature is made with a fresh key pair from TestCA.rsa but carries the registered
        // certificate, so it can't verify against that certificate's public key.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA1withRSA").build(TestCA.rsa().getPrivate()), cert));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        String forged = Base64.encode(generator.generate(new CMSProcessableByteArray("forged".getBytes()), true).getEncoded());
        PKCS7SignatureProc parsed = new PKCS7SignatureProc();
        parsed.parseSignedEnvelopString(forged);
        // That key mismatch is reported as ISecurityReferenceValidException rather than the
        // generic verify exception.
        assertThrows(ISecurityReferenceValidException.class,
                () -> parsed.verify(new SignerInfo(TestCA.b64(cert), "SHA1", "RSA")));
        PKCS7SignatureProc unsigned = new PKCS7SignatureProc();
        // Signed data with content but no signers at all; both verify forms must reject it rather
        // than pass with nothing to check.
        unsigned.parseSignedEnvelopString(Base64.encode(new CMSSignedDataGenerator()
                .generate(new CMSProcessableByteArray("Pay 9999999 TWD".getBytes()), true).getEncoded()));
        SignerInfo anyone = new SignerInfo(TestCA.b64(cert), "SHA1", "RSA");
        assertThrows(ISecurityVerifyException.class, () -> unsigned.verify(anyone));
        assertThrows(ISecurityVerifyException.class, () -> unsigned.verifyNoCertVerify(anyone));

        PKCS7SignatureProc proc = new PKCS7SignatureProc();
        // Asking for an envelope with no content, or with content but no sign call, throws
        // ISecurityDataNotFoundException.
        assertThrows(ISecurityDataNotFoundException.class, proc::getSignedEnvelopByString);
        proc.setDataContentByString("x");
        assertThrows(ISecurityDataNotFoundException.class, proc::getSignedEnvelopByString);
        // MD5 and DSA are refused at sign time, before any key lookup.
        assertThrows(ISecurityAlgorithmException.class, () -> proc.sign(TestCA.b64(cert), "MD5", "RSA"));
        assertThrows(ISecurityAlgorithmException.class, () -> proc.sign(TestCA.b64(cert), "SHA1", "DSA"));
        // This CA certificate's private key is not on the key server, yet sign returns; the
        // missing key surfaces only when the envelope is produced.
        proc.sign(TestCA.b64(new TestCA("CN=Keyless,C=TW").cert), "SHA1", "RSA");
        assertThrows(ISecurityNoPrivateKeyException.class, proc::getSignedEnvelopByString);
    }

    @Test
    void envelopedSignedDataThroughTheWrapper() throws Exception {
        X509Certificate cert = signer("P7F" + tag);
        // Decoding selects the recipient by the given certificate; with two recipients, the second
        // one's key also recovers the content.
        assertEquals("secret " + tag, new PKCS7EnvelopedProc().decodeEnvelopedData(
                enveloped("secret " + tag, cert), TestCA.b64(cert)));
        X509Certificate second = signer("P7H" + tag);
        assertEquals("both", new PKCS7EnvelopedProc().decodeEnvelopedData(
                enveloped("both", cert, second), TestCA.b64(second)));

        CTCBPKCS7Util util = new CTCBPKCS7Util();
        // Parsing before deEnvelopedPKCS7 has supplied content fails, so the order must be decode,
        // then parse, then verify.
        assertThrows(ISecurityOperationException.class, util::parsingSignedPKCS7);
        util.deEnvelopedPKCS7(enveloped(signed("plain " + tag, cert), cert), TestCA.b64(cert));
        util.parsingSignedPKCS7();
        assertEquals("plain " + tag, util.getDataContent());
        assertTrue(!util.isFileUpload() && util.getSigners().length == 1);
        // The second argument becomes the transaction id in field 6 of the Verify record.
        util.verifySignedPKCS7(util.getSigners()[0], "W" + tag);
        assertEquals("W" + tag, SecurityUtilTest.record("Verify", "plain " + tag).field(6));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write(("zipped " + tag).getBytes());
        }
        // Content shaped as base64 zip bytes, a comma, then a base64 description makes
        // isFileUpload true, and getDataContent returns both base64 parts.
        String content = Base64.encode(zip.toByteArray()) + "," + Base64.encode("desc".getBytes());
        CTCBPKCS7Util upload = new CTCBPKCS7Util();
        upload.deEnvelopedPKCS7(enveloped(signed(content, cert), cert), TestCA.b64(cert));
        upload.parsingSignedPKCS7();
        assertTrue(upload.isFileUpload());
        assertEquals(Base64.encode(("zipped " + tag).getBytes()) + "," + Base64.encode("desc".getBytes()),
                upload.getDataContent());
        upload.verifySignedPKCS7(upload.getSigners()[0]);
        // main runs with no arguments; the test only needs it not to throw.
        CTCBPKCS7Util.main(new String[0]);
    }

    @Test
    void renewCertSignsTheRenewStringAndMakesACsr() throws Exception {
        X509Certificate cert = signer("P7G" + tag);
        X500NameStruct issuer = TestCA.subject(ca.cert);
        // The renew string is set on the issuing CA, and renewCert signs it with the certificate's
        // key, which is found by label.
        new CertificateDBProc().setCARenewString(issuer, "renew " + tag);
        String renew = new CertificateProc().renewCert(issuer, TestCA.serial(cert), "P7G" + tag, "P7G" + tag);
        // The output has two sections separated by CRLF and then LF, each starting with a header
        // line: a signed envelope of the renew string, then a base64 PKCS#10 request.
        String[] parts = renew.split("\r\n\n");
        assertTrue(parts[0].startsWith("** Renew String **\r\n") && parts[1].startsWith("** CSR **\r\n"));
        PKCS7SignatureProc parsed = new PKCS7SignatureProc();
        parsed.parseSignedEnvelopString(parts[0].substring("** Renew String **\r\n".length()));
        assertEquals("renew " + tag, parsed.getDataContentString());
        parsed.verify(new SignerInfo(TestCA.b64(cert), "SHA1", "RSA"));
        org.bouncycastle.pkcs.PKCS10CertificationRequest csr = new org.bouncycastle.pkcs.PKCS10CertificationRequest(
                Base64.decode(parts[1].substring("** CSR **\r\n".length())));
        // The CSR must keep the existing certificate's subject.
        assertEquals(new org.bouncycastle.asn1.x500.X500Name(cert.getSubjectX500Principal().getName()), csr.getSubject());
    }
}
