/*
 * Signs and verifies XML through two pooled connections: a "sec" server that does the signing or
 * verification, and a "cert" server that gets a log record of each operation. Callers first set
 * the public fields: a template for signing or signedData for verifying, plus signatureId in both
 * cases. Then they call sign or one of the verify methods, which read and overwrite the shared
 * signedData, signerCert, signValue and verifyMsg. One verify path adds a local certificate check
 * and maps certificate messages to exceptions, while the other skips that check and maps signature
 * and reference outcomes. The signed result is read back afterwards as bytes, string or file.
 */
package com.syrorex.isecurityachn;

import com.syrorex.isecurityachn.client.ClientConnection;
import com.syrorex.isecurityachn.client.ClientEnv;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class XMLSignatureProc {

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    public static final String defaultEncode = "UTF-8";

    /**
     * Template to sign; when both this and templateFile are set, sign sends these bytes and
     * ignores the file path.
     */
    public byte[] templateContent = null;
    public String templateFile = null;
    public String signatureId = null;
    public String signerCert = null;
    /**
     * Output of sign and input of every verify method; sign sets it to null at its start and on
     * any failure, so the getters then refuse to return it.
     */
    public byte[] signedData = null;

    /**
     * Sent as the last field of every log record to the cert server; empty by default.
     */
    public String trnsId = "";

    /**
     * Verdict text from the sec server, which a failed local certificate check may replace;
     * success is "OK" compared without regard to case.
     */
    public String verifyMsg = null;
    public byte[] signValue = null;

    private Vector uriVector = null;
    private Vector docVector = null;
    private Vector objVector = null;
    private Vector refVector = null;
    /**
     * Encoding name from the last sign call; the no-argument getSignedDocumentByString decodes
     * with it.
     */
    private String xmlEncode = defaultEncode;

    
    static final int CERT_IS_CORRECT         = 0;
    static final int CERT_IS_REVOKED         = 1;
    static final int CERT_IS_UNKNOWN         = 2;
    static final int CERT_IS_UNREGISTERED    = 3;
    static final int CERT_IS_UNKNOWN_WO_OCSP = 4;
    static final int CERT_IS_UNREGISTERED_WO_OCSP = 5;
    static final int CERT_IS_INVALID = 6;
    static final int CERT_IS_IN_CRL  = 7;

    /**
     * Creates a new <code>XMLSignatureProc</code> instance.
     *
     */
    public XMLSignatureProc() {
	// The add methods only append to these lists, so repeating a URI or path adds another entry.
	uriVector = new Vector();
	docVector = new Vector();
	objVector = new Vector();
	refVector = new Vector();
    }

    public void addURIDocumentByFile(String referenceURI,
	String documentPath) throws ISecurityException {
	// Checks only that the path exists at call time; the path string, not the file contents, is
	// what gets stored.
	File file = new File(documentPath);
	if (!file.exists()) {
	    throw new ISecurityFileNotFoundException (
		documentPath + " file not found !");
	}
	uriVector.add(referenceURI);
	docVector.add(documentPath);
    }

    public void addURIDocumentByString(String referenceURI,
	String documentContent) throws ISecurityException {
	uriVector.add(referenceURI);
	docVector.add(documentContent);
    }

    public void addObjectByFile (String objectDocPath,
	String objectId, String objectMime,
	String objectEncode) throws ISecurityException {
	File file = new File (objectDocPath);
	if (!file.exists()) {
	    throw new ISecurityFileNotFoundException (
		objectDocPath + " file not found !");
	}
	objVector.add(objectDocPath);
    }

    public void addObjectByString (String objectDocContent,
	String objectId, String objectMime,
	String objectEncode) throws ISecurityException {
	objVector.add (objectDocContent);
    }

    public void addReference (String referenceTemplate) throws ISecurityException {
	refVector.add (referenceTemplate);
    }

    public void sign (String signerCert) throws ISecurityException {
	sign (signerCert, defaultEncode);
    }

    public void sign(String signerCert,
	String encode) throws ISecurityException {
	// Clearing first means a failed precondition below leaves no result from an earlier call
	// readable.
	signedData = null;
	this.signerCert = signerCert;
	// These checks run before the try block, so their exceptions reach the caller unwrapped.
	if (templateContent==null && templateFile==null) {
	    throw new ISecurityDataNotFoundException (
		"Tempalte document not set !");
	}
	if (this.signerCert==null) {
	    throw new ISecurityDataNotFoundException (
		"Signer certificate not set !");
	}
	if (signatureId==null) {
	    throw new ISecurityDataNotFoundException (
		"Signature Id not set !");
	}
	xmlEncode = encode;

	ClientConnection connSecServer = null;
	ClientConnection connCertServer = null;
	try {
	    // Both connections are held until the finally block, which hands each back whichever step
	    // fails.
	    connSecServer  = ClientEnv.getConnection ("sec");
	    connCertServer = ClientEnv.getConnection ("cert");

	    if (templateContent != null) {
		connSecServer.addBytes (templateContent);
	    } else {
		connSecServer.addFilePath (templateFile);
	    }
	    // The certificate is kept as Base64 text and sent decoded; the id and encoding name use
	    // the platform default charset; parameters go in this fixed order: template, certificate,
	    // id, encoding.
	    connSecServer.addBytes (Base64.decode(this.signerCert));
	    connSecServer.addBytes (signatureId.getBytes());
	    connSecServer.addBytes (encode.getBytes());

	    connSecServer.execute (ISecurityAPI.OP_XML_SIGN);
	    // Results are read by position: 1 is the signed document, 2 the signature value.
	    signedData = connSecServer.getBytes (1);
	    signValue  = connSecServer.getBytes (2);

	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	    String now_dttm = sdf.format (new Date());
	    String stts = "0";
	    String oprt_type = "Sign";

	    // The log record holds timestamp, signed document, Base64 certificate, signature value,
	    // status "0" for success, operation type and transaction id.
	    connCertServer.clearParameters();
	    connCertServer.addBytes (now_dttm.getBytes());
	    connCertServer.addBytes (signedData);
	    connCertServer.addBytes (this.signerCert.getBytes());
	    connCertServer.addBytes (signValue);
	    connCertServer.addBytes (stts.getBytes());
	    connCertServer.addBytes (oprt_type.getBytes());
	    connCertServer.addBytes (trnsId.getBytes());

	    connCertServer.execute (ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT);
	    
	} catch (ISecurityFormatException e) {
	    signedData = null;
	    throw new ISecurityFormatException(e.getMessage());
	} catch (ISecurityNoPrivateKeyException e) {
	    signedData = null;
	    throw new ISecurityNoPrivateKeyException(e.getMessage());
	} catch (Exception ex) {
	    signedData = null;
	    throw new ISecurityOperationException("API ERROR: "+ex.getMessage());
	} finally {
	    ClientEnv.returnConnection("sec", connSecServer);
	    ClientEnv.returnConnection("cert", connCertServer);
	}
    }

    public void verify() throws ISecurityException {
	// Passes the fixed template argument "X", so the null-template check in verifyByServer passes
	// for this entry point.
	verifyByServer("X");
    }

    public void verifyByTemplate(String verifyTemplate) throws ISecurityException {
	verifyByServer (verifyTemplate);
    }

    public void verifyNoCertVerify() throws ISecurityException {
	verifyByServerNoCertVerify("X");
    }
    public void verifyByTemplateNoCertVerify(String verifyTemplate) throws ISecurityException {
	verifyByServerNoCertVerify(verifyTemplate);
    }

    /**
     * Runs server verification, runs the local certificate check only when the server answers OK,
     * logs the outcome and then turns any non-OK message into an exception.
     */
    private void verifyByServer(String verifyTemplate) throws ISecurityException {

	if (signedData == null) {
	    throw new ISecurityDataNotFoundException ("Signed document not set !");
	}
	if (signatureId == null) {
	    throw new ISecurityTemplateFormatException ("Signature Id not set !");
	}
	if (verifyTemplate == null) {
	    throw new ISecurityTemplateFormatException ("Template document not set !");
	}

	ClientConnection connSecServer   = null;
	ClientConnection connCertServer  = null;
	try {
	    connSecServer  = ClientEnv.getConnection ("sec");
	    connCertServer = ClientEnv.getConnection ("cert");

	    verifyOnServer (connSecServer, verifyTemplate);

	    // once the signature checks out, verify the signer certificate as well
	    if(verifyMsg.equalsIgnoreCase("OK")) {
		// An exception from the local check is not propagated; its message becomes verifyMsg and
		// later falls to ISecurityVerifyException unless it equals one of the fixed messages.
		boolean isVerifyOK = false;
		CertificateProc cp = new CertificateProc();
		// Decoding runs outside the inner try, so a malformed certificate string propagates
		// instead of becoming verifyMsg.
		byte[] cert_x509 = Base64.decode(signerCert);
		try {
		    isVerifyOK = cp.verifyCertificate(cert_x509);
		    if (!isVerifyOK) {
			verifyMsg = "Certificate verification failed !";
		    }
		} catch (Exception e) {
		    verifyMsg = (e.getMessage() != null) ? e.getMessage() : e.toString();
		}
	    }

	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	    String now_dttm = sdf.format (new Date());
	    String stts = null;
	    String oprt_type = "Verify";

	    // Status follows the final verifyMsg: for example, a server "ok" followed by a failed
	    // certificate check gives "Certificate verification failed !" and status "1".
	    if(verifyMsg.equalsIgnoreCase("OK")) {
		stts = "0";
	    } else {
		stts = "1";
	    }

	    if (signerCert != null) {
		connCertServer.clearParameters();
		connCertServer.addBytes (now_dttm.getBytes());
		connCertServer.addBytes (signedData);
		connCertServer.addBytes (signerCert.getBytes());
		connCertServer.addBytes (signValue);
		connCertServer.addBytes (stts.getBytes());
		connCertServer.addBytes (oprt_type.getBytes());
		connCertServer.addBytes (trnsId.getBytes());

		connCertServer.execute (ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT);
	    }

	    // Each fixed server message maps to its own exception type, and two different messages
	    // both map to ISecurityRevokedException. The log record is already sent, so a rejected
	    // verification is still recorded. Unlike sign, these exceptions are not wrapped.
	    if (verifyMsg.equalsIgnoreCase("\u6191\u8b49\u5ee2\u6b62")) {
		throw new ISecurityRevokedException(verifyMsg);
	    } else if ( verifyMsg.equalsIgnoreCase("\u6191\u8b49\u7121\u6548(\u932f\u8aa4)")) {
		throw new ISecurityVerifyException(verifyMsg);
	    } else if ( verifyMsg.equalsIgnoreCase("\u6191\u8b49\u5ee2\u6b62(CRL)")) {
		throw new ISecurityRevokedException(verifyMsg);
	    } else if ( verifyMsg.equalsIgnoreCase("\u6191\u8b49\u66ab\u7981")) {
		throw new ISecuritySuspendException(verifyMsg);
	    } else if ( verifyMsg.equalsIgnoreCase("\u6191\u8b49\u904e\u671f")) {
		throw new ISecurityExpiredException(verifyMsg);
	    } else if ( verifyMsg.equalsIgnoreCase("\u6191\u8b49\u7121\u7c3d\u767c\u55ae\u4f4d\u6191\u8b49")) {
		throw new ISecurityIssuerNotFoundException(verifyMsg);
	    } else if ( verifyMsg.equalsIgnoreCase("\u6191\u8b49\u93c8\u6aa2\u6838\u6709\u8aa4")) {
		throw new ISecurityIssuerVerifyException(verifyMsg);
	    } else if ( verifyMsg.equalsIgnoreCase("\u6191\u8b49\u672a\u767b\u8a18")) {
		throw new ISecurityNotRegisterException(verifyMsg);
	    } else if ( verifyMsg.equalsIgnoreCase("OK")) {
		// pass
	    } else {
		throw new ISecurityVerifyException(verifyMsg);
	    }
	} finally {
	    ClientEnv.returnConnection ("sec", connSecServer);
	    ClientEnv.returnConnection ("cert", connCertServer);
	}
    }

    /**
     * Sends signedData, its signature id and the template to the sec server (2002) and reads the
     * verdict, signer certificate and signature value. The server checks signedData on every
     * verify, so an earlier verdict is never reused for changed data.
     */
    private void verifyOnServer (ClientConnection connSecServer, String verifyTemplate) throws ISecurityException {
	connSecServer.addBytes (signedData);
	connSecServer.addBytes (signatureId.getBytes());
	connSecServer.addBytes (verifyTemplate.getBytes());

	connSecServer.execute (ISecurityAPI.OP_XML_VERIFY);
	verifyMsg  = new String (connSecServer.getBytes(1));
	signerCert = new String (connSecServer.getBytes(2));
	signValue  = connSecServer.getBytes (3);
    }

    /**
     * Same flow as verifyByServer but without the local certificate check; the messages it maps
     * concern signature versus reference validation.
     */
    private void verifyByServerNoCertVerify ( String verifyTemplate ) throws ISecurityException {

	if (signedData == null) {
	    throw new ISecurityDataNotFoundException ("Signed document not set !");
	}
	if (signatureId == null) {
	    throw new ISecurityTemplateFormatException ("Signature Id not set !");
	}
	if (verifyTemplate == null) {
	    throw new ISecurityTemplateFormatException ("Template document not set !");
	}

	ClientConnection connSecServer   = null;
	ClientConnection connCertServer  = null;
	try {
	    connSecServer  = ClientEnv.getConnection ("sec");
	    connCertServer = ClientEnv.getConnection ("cert");

	    verifyOnServer (connSecServer, verifyTemplate);

	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	    String now_dttm = sdf.format (new Date());
	    String stts = null;
	    String oprt_type = "Verify";

	    if(verifyMsg.equalsIgnoreCase("OK")) {
		stts = "0";
	    } else {
		stts = "1";
	    }

	    if (signerCert != null) {
		System.out.println("[ INSERTED DOCUMENT SIZE ] : " + signedData.length);
		connCertServer.addBytes (now_dttm.getBytes());
		connCertServer.addBytes (signedData);
		connCertServer.addBytes (signerCert.getBytes());
		connCertServer.addBytes (signValue);
		connCertServer.addBytes (stts.getBytes());
		connCertServer.addBytes (oprt_type.getBytes());
		connCertServer.addBytes (trnsId.getBytes());

		connCertServer.execute (ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT);
	    }
	    // Only these two partial-failure messages get specific types; any other non-OK message
	    // becomes ISecurityVerifyException.
	    if (verifyMsg.equalsIgnoreCase("Signature Validation has failed, but Reference Validation was successful !")) {
		throw new ISecuritySignatureValidException(verifyMsg);
	    } else if (verifyMsg.equalsIgnoreCase("Reference Validation has failed, but Signatured Validation was successful !")) {
		throw new ISecurityReferenceValidException(verifyMsg);
	    } else if (verifyMsg.equalsIgnoreCase("OK")){
		// pass
	    } else {
		throw new ISecurityVerifyException(verifyMsg);
	    }
	} finally {
	    ClientEnv.returnConnection ("sec", connSecServer);
	    ClientEnv.returnConnection ("cert", connCertServer);
	}
    }

    public void getSignedDocumentByFile(String signedDocPath)
    throws ISecurityException {
	if (signedData==null) {
	    throw new ISecurityOperationException (
		"The document has not been signed !");
	}
	// close runs in the inner finally even when write fails; an existing file at the path is
	// overwritten.
	try {
	    FileOutputStream    out  = new FileOutputStream (signedDocPath);
	    try {
		out.write(signedData);
	    } finally {
		out.close();
	    }
	} catch (FileNotFoundException ex) {
	    throw new ISecurityFileNotFoundException (ex.getMessage());
	} catch (IOException ex) {
	    throw new ISecurityOperationException (ex.getMessage());
	}
    }

    public String getSignedDocumentByString()
    throws ISecurityException {
	// If verification ran without an earlier sign, xmlEncode is still UTF-8.
	return getSignedDocumentByString (xmlEncode);
    }

    public String getSignedDocumentByString(String encode)
    throws ISecurityException {
	if (signedData == null) {
	    throw new ISecurityOperationException (
		"The document has not been signed !");
	}
	try {
	    // An unknown encoding name surfaces as ISecurityFormatException.
	    return new String (signedData, encode);
	} catch (Exception ex) {
	    throw new ISecurityFormatException (ex.getMessage());
	}
    }

    public byte[] getSignedDocumentByBytes() throws ISecurityException {

	if (signedData == null) {
	    throw new ISecurityOperationException (
		"The document has not been signed !");
	}
	// Returns the field array itself, so changes made by the caller alter the stored document.
	return signedData;
    }

    public String getSignatureId() throws ISecurityException {

	return signatureId;
    }

    public String getSignerCert() throws ISecurityException {

	// After a verify this holds the certificate returned by the sec server, replacing the one
	// given to sign.
	return signerCert;
    }

    public void setTransId(String trnsId) throws ISecurityException {
	this.trnsId = trnsId;
    }

    public String getTransId() throws ISecurityException {
	return trnsId;
    }
}
