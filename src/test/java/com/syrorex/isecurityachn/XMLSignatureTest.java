/*
 * Exercises XML signing end to end with XMLSignatureCreater and XMLSignatureProc, building on
 * StandInTest, which supplies tag. The creater makes a template proc from a string, bytes or a
 * file, with a signature Id and an optional charset. sign() with a Base64 certificate then yields
 * a signed document as a string, bytes or a file. The parse methods read that document back into
 * procs carrying the Id, signer certificate, signature value and verify message. signed() builds a
 * bare proc from bytes and an Id for verify() and its variants. The tests cover untouched, altered
 * and revoked documents and the exceptions raised for missing or bad input.
 */
package com.syrorex.isecurityachn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class XMLSignatureTest extends StandInTest {

    /**
     * JUnit Jupiter creates a new test instance per method by default, so each test gets its own
     * creater.
     */
    final XMLSignatureCreater creater = new XMLSignatureCreater();

    /**
     * Sets the package-visible fields directly instead of parsing. Tests can then verify arbitrary
     * or altered bytes under any Id, such as "NONE", which matches no signature.
     */
    static XMLSignatureProc signed(byte[] document, String id) {
        XMLSignatureProc proc = new XMLSignatureProc();
        proc.signedData = document;
        proc.signatureId = id;
        return proc;
    }

    @Test
    void signAndParseBack() throws Exception {
        X509Certificate cert = PKCS7Test.signer("XMLA" + tag);
        String template = "<doc><item>one " + tag + "</item></doc>";
        XMLSignatureProc proc = creater.createTemplateByString(template, "SIG" + tag);
        // A transaction id set before signing reappears as field 6 of the "Sign" record that
        // SecurityUtilTest.record finds for this document.
        proc.setTransId("XT" + tag);
        proc.sign(TestCA.b64(cert));
        String document = proc.getSignedDocumentByString();
        assertTrue(document.contains("Id=\"SIG" + tag + "\"") && document.contains("one " + tag));
        File file = File.createTempFile("xml-", ".xml");
        proc.getSignedDocumentByFile(file.getPath());
        // The file output must equal the byte output exactly.
        assertArrayEquals(proc.getSignedDocumentByBytes(), Files.readAllBytes(file.toPath()));
        assertEquals("XT" + tag, SecurityUtilTest.record("Sign", document).field(6));

        // The same checks run for all three parse inputs: the string, the bytes and the file just
        // written. Each must yield exactly one proc, since the document holds one signature.
        for (XMLSignatureProc[] parsed : new XMLSignatureProc[][] {creater.parseSignedDocumentString(document),
                creater.parseSignedDocumentBytes(proc.getSignedDocumentByBytes()),
                creater.parseSignedDocumentFile(file.getPath())}) {
            assertEquals(1, parsed.length);
            assertEquals("SIG" + tag, parsed[0].getSignatureId());
            assertEquals(TestCA.b64(cert), parsed[0].getSignerCert());
            assertArrayEquals(proc.signValue, parsed[0].signValue);
            // Parsing alone fills verifyMsg; for the untouched document it reads "OK".
            assertEquals("OK", parsed[0].verifyMsg);
        }

        String big5 = "<doc>中文 " + tag + "</doc>";
        // The template is given as Big5 bytes and sign is told the charset. The string form still
        // shows the Chinese text only if the proc decoded it as Big5.
        XMLSignatureProc chinese = creater.createTemplateByBytes(big5.getBytes("Big5"), "BIG" + tag);
        chinese.sign(TestCA.b64(cert), "Big5");
        assertTrue(chinese.getSignedDocumentByString().contains("中文 " + tag));
        // verify throws on failure, so returning normally means the Big5 signed bytes check out in
        // a fresh proc.
        signed(chinese.getSignedDocumentByBytes(), "BIG" + tag).verify();

        File templateFile = File.createTempFile("tmpl-", ".xml");
        Files.write(templateFile.toPath(), template.getBytes());
        XMLSignatureProc fromFile = creater.createTemplateByFile(templateFile.getPath(), "F" + tag);
        fromFile.sign(TestCA.b64(cert), "UTF-8");
        // The template read from the file matches the original string, so verifyByTemplate accepts
        // the signed content.
        signed(fromFile.getSignedDocumentByBytes(), "F" + tag).verifyByTemplate(template);
    }

    @Test
    void verifyAnswersForUntouchedChangedAndRevoked() throws Exception {
        X509Certificate cert = PKCS7Test.signer("XMLB" + tag);
        String template = "<doc><amount>100</amount><ref>" + tag + "</ref></doc>";
        XMLSignatureProc proc = creater.createTemplateByString(template, "V" + tag, "UTF-8");
        proc.sign(TestCA.b64(cert));
        byte[] document = proc.getSignedDocumentByBytes();

        XMLSignatureProc good = signed(document, "V" + tag);
        good.setTransId("VT" + tag);
        good.verify();
        // The transaction id set on the verifying proc is recorded as field 6 of the "Verify"
        // record.
        assertEquals("VT" + tag, SecurityUtilTest.record("Verify", new String(document)).field(6));
        // Each call uses a fresh proc, so each verify variant starts from the same untouched
        // bytes.
        signed(document, "V" + tag).verifyByTemplate(template);
        signed(document, "V" + tag).verifyByTemplateNoCertVerify(template);
        // The signed content says 100 but this template says 900, so the template comparison
        // fails.
        assertThrows(ISecurityVerifyException.class,
                () -> signed(document, "V" + tag).verifyByTemplate(template.replace("100", "900")));
        // No signature in the document carries the Id "NONE", which raises a template-format error
        // rather than a verify error.
        assertThrows(ISecurityTemplateFormatException.class, () -> signed(document, "NONE").verify());

        // Changing the amount inside the signed bytes alters the signed content and leaves the
        // signature value as it was.
        byte[] changed = new String(document, "UTF-8").replace(">100<", ">900<").getBytes("UTF-8");
        // The variants that also check the certificate report the broken reference as
        // ISecurityVerifyException. The NoCertVerify variants below raise
        // ISecurityReferenceValidException instead.
        assertThrows(ISecurityVerifyException.class, () -> signed(changed, "V" + tag).verify());
        assertThrows(ISecurityVerifyException.class, () -> signed(changed, "V" + tag).verifyByTemplate(template));
        assertThrows(ISecurityReferenceValidException.class, () -> signed(changed, "V" + tag).verifyNoCertVerify());
        assertThrows(ISecurityReferenceValidException.class,
                () -> signed(changed, "V" + tag).verifyByTemplateNoCertVerify(template));
        // The failed verifications are still recorded; field 4 of that record holds "1".
        assertEquals("1", SecurityUtilTest.record("Verify", new String(changed)).field(4));
        // Swapping in new bytes after a successful verify makes the next verify fail, so verify
        // reads signedData on each call.
        good.signedData = changed;
        assertThrows(ISecurityVerifyException.class, good::verify);

        // Marks this signer's certificate Revoked in the certificate DB, under the issuing CA's
        // subject and the hex serial. Full verify then refuses the document, while
        // verifyNoCertVerify, which skips that status check, still accepts it.
        new CertificateDBProc().updateCertificateStatus(TestCA.subject(PKCS7Test.ca.cert), TestCA.serial(cert), "Revoked");
        assertThrows(ISecurityRevokedException.class, () -> signed(document, "V" + tag).verify());
        signed(document, "V" + tag).verifyNoCertVerify();
    }

    @Test
    void checksBeforeConnectingAndRefusals() throws Exception {
        X509Certificate cert = PKCS7Test.signer("XMLC" + tag);
        XMLSignatureProc empty = new XMLSignatureProc();
        // A proc built directly has no template, so there is nothing to sign.
        assertThrows(ISecurityDataNotFoundException.class, () -> empty.sign(TestCA.b64(cert)));
        XMLSignatureProc proc = creater.createTemplateByString("<doc/>", null);
        // A template with a null signature Id cannot be signed either.
        assertThrows(ISecurityDataNotFoundException.class, () -> proc.sign(TestCA.b64(cert)));
        proc.signatureId = "C" + tag;
        // With the Id now set, a null certificate is the missing input.
        assertThrows(ISecurityDataNotFoundException.class, () -> proc.sign(null));
        // No signed document exists before a successful sign, so both getters refuse.
        assertThrows(ISecurityOperationException.class, proc::getSignedDocumentByString);
        assertThrows(ISecurityOperationException.class, proc::getSignedDocumentByBytes);
        // verify with no signedData reports missing data.
        assertThrows(ISecurityDataNotFoundException.class, proc::verify);
        assertThrows(ISecurityFileNotFoundException.class, () -> creater.createTemplateByFile("/no/such.xml", "x"));
        // An unknown charset name surfaces as a format error when the template is created.
        assertThrows(ISecurityFormatException.class, () -> creater.createTemplateByString("<doc/>", "x", "NO-SUCH"));

        // A certificate from a brand-new CA, whose private key the signer has no access to, gives
        // ISecurityNoPrivateKeyException.
        assertThrows(ISecurityNoPrivateKeyException.class,
                () -> proc.sign(TestCA.b64(new TestCA("CN=No Key,C=TW").cert)));
        // Text that is not XML is accepted as a template, but sign rejects it with a format error.
        XMLSignatureProc notXml = creater.createTemplateByString("not xml", "N" + tag);
        assertThrows(ISecurityFormatException.class, () -> notXml.sign(TestCA.b64(cert)));
    }
}
