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

/**
 * This is a function library for signed envelop handling operations.
 */
public class PKCS7SignatureProc
{	
    /** Transaction ID */
    public String trnsId = "";
    /**
     * Original data content.
     */
    private String dataContent = null;

    /**
     * File path of original data file.
     */
    private String dataPath = null;

    /**
     * A vector to store all signers infomation.
     */
    private Vector signerVector = null;
    
    /**
     * A vector to store all failed reference signer infomation.
     */
    private Vector failedVector = null;

    /**
     * This vector is a record of all CAs' certificates. 
     */
    private Vector certVector = null;

    /**
     * Certificate check outcome codes, numbered from 0.
     */
    static final int CERT_IS_CORRECT = 0;
    static final int CERT_IS_REVOKED = 1;
    static final int CERT_IS_UNKNOWN = 2;
    static final int CERT_IS_UNREGISTERED = 3;

    /**
     * Constructor
     *
     */
    public PKCS7SignatureProc()
    {
        // Both vectors are created once here and afterwards only cleared, never replaced, so the
        // methods below call size() on them directly.
        signerVector = new Vector();
        failedVector = new Vector();
    }

    
    /**
     * This function is to set raw data to be signed from the file, which is
     * named by parameter dataPath.
     * @param dataPath File name of the raw data to be signed.
     * @throws ISecurityException Throw this exception if file not exist !
     */
    public void setDataContentByFile(String dataPath)
            throws ISecurityException //ISecurityFileNotFoundException
    {
        // Only the file's existence is checked here. The file itself is sent by path when the
        // envelope is built in getSignedEnvelop.
        File file = new File(dataPath);

        if (!file.exists())
        {
            throw new ISecurityFileNotFoundException(dataPath + " file not found !");
        }

        // getSignedEnvelop uses dataContent whenever it is non-null, so it must be cleared for the
        // file path to take effect.
        dataContent = null;

        this.dataPath = dataPath;
    }

    /**
     * This function is to set raw data to be signed from the string content
     * named by parameter dataContent.
     * @param dataContent String of the data content to be signed.
     */
    public void setDataContentByString(String dataContent) throws ISecurityException
    {
        // Clearing the path makes this string the only data source; the two setters are mutually
        // exclusive.
        this.dataPath = null;

        this.dataContent = dataContent;
    }

    /**
     * This function is to add a signer infomation.
     * @param signerCert The signer's certficate.
     * @param digestMethod The digest method of the signer.
     * @param signatureMethod The signature method of the signer.
     */
    public void sign(String signerCert, String digestMethod,
                     String signatureMethod) throws ISecurityException
    {
        // Nothing is signed yet; the signer is only queued for getSignedEnvelop. Each call
        // appends, so adding the same signer twice keeps both entries.
        SignerInfo signer = new SignerInfo(signerCert, digestMethod,
                signatureMethod);

        signerVector.add(signer);
    }

    /**
     * This function is to verify the singed envelop.
     * @throws ISecurityException Throw this exception while verify failed !
     */
    public void verifyNoCertVerify(SignerInfo signer) throws ISecurityException
    {
        // Checks that the signer is one of those parsed from the envelope, records the outcome
        // with server operation 4023, then throws if it is not "OK". Unlike verify, it neither
        // consults failedVector nor validates the certificate.
        boolean isVerifyOK = true;
        String verifyMsg = "OK";
        String sign_value = ""; 
        if (signerVector.size() == 0)
	    verifyMsg = "NG";
	
	// Every non-matching entry sets "NG", and only a match breaks out with "OK". The result
	// therefore depends on whether a match occurs, not on the last element.
	for (int i = 0; i < signerVector.size(); i++)
	{            
            SignerInfo si = (SignerInfo)signerVector.elementAt(i);

            if (si.equals(signer))
            {
                verifyMsg = "OK";
		break;
            }
	    verifyMsg = "NG";
        }

        ClientConnection connCertServer = null;

        try
        {
            connCertServer = ClientEnv.getConnection("cert");
			
	    // ---- Record New Sign Process Data, Cert and appropriate verify Result and Transact ID <start> ----
	    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat ( "yyyy/MM/dd HH:mm:ss.SSS" ) ;
	    // The timestamp keeps milliseconds, e.g. "2020/01/31 13:05:09.042", so records written in
	    // the same second stay distinct.
	    String now_dttm = sdf.format(new java.util.Date());

	    String   stts   = null      ;
	    String oprt_type= "Verify"  ;
	    // The record stores "0" for OK and "1" for any other verdict.
	    if (verifyMsg.equalsIgnoreCase("OK"))  stts = "0" ;
	    else                                   stts = "1" ;

	    // Clears any arguments already on the connection so the record starts with the timestamp.
	    connCertServer.clearParameters() ;
	    // Record field order is timestamp, data, signer certificate, sign value (empty here),
	    // status, operation type, transaction ID. verify and getSignedEnvelop send the same order
	    // to 4023.
	    connCertServer.addBytes(now_dttm.getBytes())               ;
	    connCertServer.addBytes(dataContent.getBytes())                   ;		

	    connCertServer.addBytes(signer.getSignerCert().getBytes());
	    connCertServer.addBytes(sign_value.getBytes())             ;
	    connCertServer.addBytes(stts.getBytes())                   ;
	    connCertServer.addBytes(oprt_type.getBytes())              ;
	    connCertServer.addBytes(trnsId.getBytes())                 ;

	    // The record is written before the verdict is turned into an exception, so failed
	    // verifications are logged as well.
	    connCertServer.execute(ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT) ;
	    // ---- Record New Sign Process Data, Cert and appropriate verify Result and Transact ID <end> ----

            if (verifyMsg.equalsIgnoreCase(
                "Signature Validation has failed, but Reference Validation was successful !"))
                throw new ISecuritySignatureValidException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase(
                "Reference Validation has failed, but Signatured Validation was successful !"))
                throw new ISecurityReferenceValidException(verifyMsg);
            else if (!verifyMsg.equalsIgnoreCase("OK"))
                throw new ISecurityVerifyException(verifyMsg);
        }
        finally
        {
            // Runs even when execute or the verdict check throws, so the connection is always
            // handed back.
            ClientEnv.returnConnection("cert", connCertServer);
        }
    }
    
   /**
     * This function is to verify the singed envelop.
     * @throws ISecurityException Throw this exception while verify failed !
     */
    public void verify(SignerInfo signer) throws ISecurityException
    {
        // Verdict steps, in order: the signer must be among the parsed signers; it must not be in
        // the failed-reference list; its certificate must pass CertificateProc. Each later step
        // runs only while the verdict is still "OK".
        boolean isVerifyOK = true;

        String verifyMsg = "OK";
        String sign_value = "";  //在 Verify 時要填 sign_value ??? 先暫填空白值
        
        if (signerVector.size() == 0)
	    verifyMsg = "NG";
            
        for (int i = 0; i < signerVector.size(); i++)
	{            
            SignerInfo si = (SignerInfo)signerVector.elementAt(i);

            if (si.equals(signer))
            {
                verifyMsg = "OK";
		break;
            }
	    verifyMsg = "NG";
        }
        
        // Only a signer that was found is checked against the failed list, so "NG" is never
        // overwritten here.
        if (verifyMsg.equalsIgnoreCase("OK"))
	{
	    for (int i = 0; i < failedVector.size(); i++)
	    {
	        SignerInfo si = (SignerInfo)failedVector.elementAt(i);
	        
	        if (si.equals(signer))
                {
                    // This text must match the comparison below exactly (case aside) to raise
                    // ISecurityReferenceValidException.
                    verifyMsg = "Reference Validation has failed, but Signatured Validation was successful !";
                    break;
                }
	    }
        }
	
	System.out.println("verifyMsg:" + verifyMsg);

        ClientConnection connCertServer = null;

        try
        {
            connCertServer = ClientEnv.getConnection("cert");

            // The certificate check is skipped once the verdict is no longer "OK", so a reference
            // failure is reported as such.
            if (verifyMsg.equalsIgnoreCase("OK"))
            {
	    	try
		{
		    CertificateProc cp = new CertificateProc();

		    // The signer certificate is held as Base64 text and decoded to bytes before the check.
		    byte[] certData = Base64.decode(signer.getSignerCert());

		    isVerifyOK = cp.verifyCertificate(certData);

		    if (!isVerifyOK)
		        verifyMsg = "NG";
                }
		catch(Exception e)
		{
		    // The exception message, or the exception itself when it has none, becomes the
		    // verdict. The chain below maps each fixed message to its own exception subclass; any
		    // other text that is not "OK" raises ISecurityVerifyException.
		    verifyMsg = (e.getMessage() != null) ? e.getMessage() : e.toString();
		}
            }
	    
	    // ---- Record New Sign Process Data, Cert and appropriate verify Result and Transact ID <start> ----
	    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat ( "yyyy/MM/dd HH:mm:ss.SSS" ) ;
	    String now_dttm = sdf.format(new java.util.Date());

	    String   stts   = null      ;
	    String oprt_type= "Verify"  ;
	    if (verifyMsg.equalsIgnoreCase("OK"))  stts = "0" ;
	    else                                   stts = "1" ;

	    connCertServer.clearParameters() ;
	    connCertServer.addBytes(now_dttm.getBytes())               ;
	    connCertServer.addBytes(dataContent.getBytes())                   ;		

	    connCertServer.addBytes(signer.getSignerCert().getBytes());
	    connCertServer.addBytes(sign_value.getBytes())             ;
	    connCertServer.addBytes(stts.getBytes())                   ;
	    connCertServer.addBytes(oprt_type.getBytes())              ;
	    connCertServer.addBytes(trnsId.getBytes())                 ;

	    // Logged before throwing, with the final verdict, so the record carries the certificate
	    // check result too.
	    connCertServer.execute(ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT) ;
	    // ---- Record New Sign Process Data, Cert and appropriate verify Result and Transact ID <end> ----

            if (verifyMsg.equalsIgnoreCase(
                "Signature Validation has failed, but Reference Validation was successful !"))
                throw new ISecuritySignatureValidException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase(
                "Reference Validation has failed, but Signatured Validation was successful !"))
                throw new ISecurityReferenceValidException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("憑證廢止"))
                throw new ISecurityRevokedException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("憑證無效(錯誤)"))
                throw new ISecurityVerifyException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("憑證廢止(CRL)"))
                throw new ISecurityRevokedException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("憑證暫禁"))
                throw new ISecuritySuspendException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("憑證過期"))
                throw new ISecurityExpiredException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("憑證無簽發單位憑證"))
                throw new ISecurityIssuerNotFoundException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("憑證鏈檢核有誤"))
                throw new ISecurityIssuerVerifyException(verifyMsg);
            else if (verifyMsg.equalsIgnoreCase("憑證未登記"))
                throw new ISecurityNotRegisterException(verifyMsg);
            else if (!verifyMsg.equalsIgnoreCase("OK"))
                throw new ISecurityVerifyException(verifyMsg);
        }
        finally
        {
            ClientEnv.returnConnection("cert", connCertServer);
        }
    }

    /**
     * This function is to get the signed envelop and save into the file
     * named by parameter envelopPath.
     * @param envelopPath File path to be signed.
     * @throws ISecurityException Throw this exception while signed envelop
     * create failed !
     */
    public void getSignedEnvelopByFile(String envelopPath)
            throws ISecurityException //ISecurityOperationException
    {
        try
        {
            // The envelope is built first, so no output file is created if building fails.
            byte[] envelop = getSignedEnvelop();

            FileOutputStream out = new FileOutputStream(envelopPath);

            try
            {
                out.write(envelop);
            }
            finally
            {
                out.close();
            }
        }
        catch (FileNotFoundException ex)
        {
            // This handler must stay before the IOException handler, since FileNotFoundException
            // is a subclass of it.
            throw new ISecurityFileNotFoundException(ex.getMessage());
        }
        catch (IOException ex)
        {
            throw new ISecurityOperationException(ex.getMessage());
        }
    }

    /**
     * This function is to get the signed envelop.
     * @throws ISecurityException Throw this exception while signed envelop
     * create failed !
     */
    public String getSignedEnvelopByString() throws ISecurityException
    {
        byte[] envelop = getSignedEnvelop();

        // Base64 is the form parseSignedEnvelopString decodes.
        return Base64.encode(envelop);
    }

    /**
     * This function is to get the signed envelop data from the file,
     * which is named by parameter envelopPath, and then to parse the
     * envelop data.
     * @param envelopPath File path of signed envelop.
     * @throws ISecurityException Throw this exception while parse failed !
     */
    public void parseSignedEnvelopFile(String envelopPath)
            throws ISecurityException
    {
        parseSignedEnvelop(envelopPath, true);
    }

    /**
     * This function is to get the signed envelop data from the string content,
     * and then to parse the envelop data.
     * @param envelopContent String of envelop content to parse.
     * @throws ISecurityException Throw this exception while parse failed !
     */
    public void parseSignedEnvelopString(String envelopContent)
            throws ISecurityException
    {
        parseSignedEnvelop(envelopContent, false);
    }

    /**
     * This function is to get signers infomation from signed envelop.
     * @throws ISecurityException Throw this exception while not parsed or
     * parse failed !
     */
    public SignerInfo[] getSigners() throws ISecurityException
    {
        // Before any sign or parse this returns an empty array. After sign calls it returns the
        // queued signers, not parsed ones.
        SignerInfo[] signers = new SignerInfo[signerVector.size()];

        for (int i = 0; i < signerVector.size(); i++)
        {
            signers[i] = (SignerInfo) signerVector.elementAt(i);
        }

        return signers;
    }

    /**
     * This function is to get original data of the signed envelop to the file,
     * which file name is dataPath.
     * @param dataPath File name of original data of the signed envelop to save.
     * @throws ISecurityException Throw this exception if the file cannot be written.
     */
    public void getDataContentFile(String dataPath) throws ISecurityException
    {
        try
        {
            FileOutputStream out = new FileOutputStream(dataPath);

            try
            {
                // Writes the text with the platform default charset.
                out.write(dataContent.getBytes());
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException ex)
        {
            throw new ISecurityException(ex.getMessage());
        }
    }

    /**
     * This function is to get original data of the signed envelop.
     * @throws ISecurityException Throw this exception while not parsed or
     * parse failed !
     */
    public String getDataContentString() throws ISecurityException
    {
        return dataContent;
    }
    
    /**
     * This function is to set transaction Id.
     * @param trnsId Transaction Id
     * @throws ISecurityException Throw this exception while error happen !
     */
    public void setTransId(String trnsId) throws ISecurityException
    {
	this.trnsId = trnsId;
    }

    /**
     * Sends the data and signers to security server operation 1001. Reply slot 1 is the envelope;
     * slots 2 onward hold one entry per signer, and each entry is recorded as that signer's
     * certificate.
     */
    private byte[] getSignedEnvelop() throws ISecurityException
    {
        // Precondition: a data source must be set and at least one signer queued.
        if (dataContent == null && dataPath == null)
        {
            throw new ISecurityDataNotFoundException("DataContent or DataPath not set !");
        }

        if (signerVector.size() == 0)
        {
            throw new ISecurityDataNotFoundException("Signers not set !");
        }

        ClientConnection connSecServer = null;
        ClientConnection connCertServer = null;

        try
        {
	    connCertServer = ClientEnv.getConnection("cert");
            connSecServer = ClientEnv.getConnection("sec");

            if (dataContent != null)
                connSecServer.addBytes(dataContent.getBytes());
            else
                connSecServer.addFilePath(dataPath);

            // Argument layout is data, then the signer count as decimal text, then each signer.
            // With 2 signers: data, "2", signer 0, signer 1.
            int signerNo = signerVector.size();
            connSecServer.addBytes(Integer.toString(signerNo).getBytes());
            for (int i = 0; i < signerNo; i++)
            {
                SignerInfo signer = (SignerInfo) signerVector.get(i);
                connSecServer.addBytes(signer.getBytes());
            }

            connSecServer.execute(ISecurityAPI.OP_PKCS7_SIGN);

	    // ---- Record New Sign Process Data, Cert and appropriate verify Result and Transact ID <start> ----
	    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat ( "yyyy/MM/dd HH:mm:ss.SSS" ) ;
	    String now_dttm = null ;

	    String sign_value = ""  ;  //在新增簽章紀錄時要填 sign_value ??? 先暫填空白值

	    // sign 時的結果值為 [0:OK ; 1:NG] ; 它代表的是 Sign 這個動作是成功或失敗﹐跟後續 Verified 的結果不同
	    String stts = "0" ;
	    String oprt_type = "Sign" ;

	    // One "Sign" record is written per signer.
	    for (int i = 0 ; i < signerNo ; i++)
	    {
	        connCertServer.clearParameters() ;
	        
	        // A fresh timestamp is taken for each record.
	        now_dttm = sdf.format(new java.util.Date());
		connCertServer.addBytes(now_dttm.getBytes())               ;
			
		if (dataContent != null) connCertServer.addBytes(dataContent.getBytes())   ;
		else                     connCertServer.addFilePath(dataPath)              ;

		// Reply slot 1 is the envelope, so signer i is at slot i+2. Signer 0 is at 2, signer 1 at
		// 3.
		connCertServer.addBytes(connSecServer.getBytes(i+2))       ;
		connCertServer.addBytes(sign_value.getBytes())             ;
		connCertServer.addBytes(stts.getBytes())                   ;
		connCertServer.addBytes(oprt_type.getBytes())              ;
		connCertServer.addBytes(trnsId.getBytes())                 ;

		connCertServer.execute(ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT) ;
	    }
	    // ---- Record New Sign Process Data, Cert and appropriate verify Result and Transact ID <end> ----

            return connSecServer.getBytes(1);
        }
        finally
        {
            ClientEnv.returnConnection("sec", connSecServer);
            ClientEnv.returnConnection("cert", connCertServer);
        }
    }

    /**
     * Parses an envelope through security server operation 1002, replacing the data and both
     * signer lists.
     */
    private void parseSignedEnvelop(String envelop, boolean byFile)
                                    throws ISecurityException
    {
        // State is reset before the call, so a failed parse leaves no data or signers from an
        // earlier envelope. dataPath stays null, so a later build uses the parsed content.
        dataContent = null;
        dataPath = null;
        
        signerVector.clear();
        failedVector.clear();

        ClientConnection connSecServer = null;

        try
        {
            connSecServer = ClientEnv.getConnection("sec");

            try
            {
                if (byFile)
                {
                    connSecServer.addFilePath(envelop);
                }
                else
                {
                    connSecServer.addBytes(Base64.decode(envelop));
                }
            }
            catch(Exception e)
            {
                // Only errors in reading the path or decoding Base64 become
                // ISecurityTemplateFormatException; errors from execute propagate unchanged.
                throw new ISecurityTemplateFormatException( e.getMessage() );
            }

            connSecServer.execute(ISecurityAPI.OP_PKCS7_VERIFY);

            // Reply layout is data, signer count as text, the signers, failed count as text, then
            // the failed signers. With 2 signers and 1 failed: signers at 3–4, "1" at 5, failed
            // signer at 6.
            dataContent = new String(connSecServer.getBytes(1));
            int signerNo = Integer.parseInt(new String(connSecServer.getBytes(2)));
            int index = 3;

            for (int i = 0; i < signerNo; i++)
            {
                SignerInfo signer = new SignerInfo(connSecServer.getBytes(index++));
                signerVector.add(signer);
            }

            int failedNo = Integer.parseInt(new String(connSecServer.getBytes(index++)));
            for (int i = 0; i < failedNo; i++)
            {
                SignerInfo signer = new SignerInfo(connSecServer.getBytes(index++));
                failedVector.add(signer);
            }
        }
        finally
        {
            ClientEnv.returnConnection("sec", connSecServer);
        }
    }
}
