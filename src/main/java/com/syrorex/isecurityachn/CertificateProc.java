package com.syrorex.isecurityachn;

import com.syrorex.isecurityachn.client.ClientConnection;
import com.syrorex.isecurityachn.client.ClientEnv;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;

/**
* 
* The definition of certificate management APIs
*
*/

public class CertificateProc {
	static final int	CERT_IS_CORRECT   	          = 0;	/* correct status, */
	static final int  	CERT_IS_REVOKED                 = 1;	/* revocation status, */
	static final int  	CERT_IS_UNKNOWN                 = 2;	/* can't verify status */
	static final int  	CERT_IS_UNREGISTERED            = 3;	/* Cert. is unregistered status */
	static final int  	CERT_IS_PARTNER_W_OCSP             = 4;	/* Partner cert. issued from partner CA w/ OCSP */
	static final int  	CERT_IS_PARTNER_WO_OCSP             = 5;	/* Partner cert. issued from partner CA w/o OCSP */
	static final int 	CERT_IS_INVALID               = 6;	/* NOT valid cert. */
	static final int	CERT_IS_IN_CRL                = 7;	/* the cert. is in CRL list */
	static final int  	CERT_IS_SUSPEND                 = 8;	/* the cert. is suspend */
	static final int  	CERT_IS_EXPIRED                 = 9;	/* the cert. is expired */
	static final int  	CERT_IS_WO_ISSUER               = 10;	/* the cert. has no issuer */
	static final int  	CERT_IS_FAIL_IN_ISSUER_VERIFY   = 11;	/* could not verify cert. chain */	
	static final String STATUS_VALID = 	"Valid";		/* certificate status is valid */
	static final String STATUS_SUSPEND = 	"Suspend";		/* certificate status is suspend */
	static final String STATUS_REVOKED = 	"Revoked";		/* certificate status is revoked */	
	
/**
* This API is used to encode binary data into Base64 string.
* 
* @param   certificate   Binary data (certificate).
* @return  Base64 string.
* @throws  ISecurityException
*                -if parameter is not correct.   
*                -if any unexpected error occurs.
*
*/
	
	public String encodeCertBase64( byte[] certificate ) throws ISecurityException
	{
		if ( certificate == null )
			throw new ISecurityDataNotFoundException("certificate not set !");

		try {	
			return Base64.encode( certificate ) ;
		}
		catch( Exception e ) {
			throw new ISecurityFormatException( e.getMessage() ) ;	
		}		
	}


/**
* This API is used to decode Base64 String to binary data.
* 
* @param	certBase64   Base64 string.
* @return	Binary data (certificate).
* @throws	ISecurityException
*                -if parameter is not correct.   
*                -if any unexpected error occurs.
*
*/	
	public byte[] decodeCertBase64( String certBase64 ) throws ISecurityException
	{
		if ( certBase64 == null )
			throw new ISecurityDataNotFoundException("Base64 certificate not set !");

		try {
			return Base64.decode( certBase64 );
		}
		catch( Exception e ) {
			throw new ISecurityFormatException( e.getMessage() ) ;
		}			
	}


/**
* This API is used to verify a certificate through the certificate server.<br>
* For a partner certificate whose issuer has an OCSP responder, the status is
* additionally checked by an OCSP request.
* 
* @param   subjectCertificate   Certificate to be verified.
* @return  true if no failure status is reported.
* @throws  ISecurityException
*                -If a revoked status is received
*                -If an unknown status is received
*                -If the certificate is unregistered, invalid, suspended or expired
*		 -If it has no issuer certificate 
*		 -or could not verify issuer certificate
*                -If parameter is not correct.   
*                -if any unexpected error occurs.
*/
	public boolean verifyCertificate( byte[] subjectCertificate )
		throws ISecurityException {
		/* verify certificate validity */
		if ( subjectCertificate == null )
			throw new ISecurityDataNotFoundException("certificate not set !");

		ClientConnection connSecServer = null;
		ClientConnection connCertServer = null;
		
		try {
			connSecServer = ClientEnv.getConnection( "sec" );
			connCertServer = ClientEnv.getConnection( "cert" );
			connCertServer.addBytes( subjectCertificate ) ;			
			connCertServer.execute( ISecurityAPI.OP_CERT_VERIFY_CERT ) ;
			int verifyStatus = Integer.parseInt( new String( connCertServer.getBytes( 1 ) ) );
			CertInfo ci = null;
			X500NameStruct issuerName = null ;
			String	signerCert_Base64 = null ;  //signer Certificate Base64
			String	responderCert_Base64 = null ;  //responder Certificate Base64
			String	responderCACert_Base64 = null ;  //responder's CA Certificate Base64
			byte[]	singnerCert = null ;  //signer Certificate
			byte[]	responderCert = null ;  //responder Certificate
			byte[]	responderCACert = null ;  //responder's CA Certificate
			
			boolean isVerifyOK = true ;
			int rtrn = CERT_IS_CORRECT ;
			String OCSPurl = null ;
			
			switch( verifyStatus ) {
				case CERT_IS_PARTNER_W_OCSP:
				
					ci= new CertInfo( subjectCertificate ) ;
					issuerName= ci.getIssuerName() ;
					
					try {
						connCertServer.clearParameters() ;
						connCertServer.addBytes( issuerName.getBytes() ) ;			
						connCertServer.execute( ISecurityAPI.OP_CERTDB_OCSP_SIGNER_CERT ) ;
						signerCert_Base64 = new String( connCertServer.getBytes( 1 ) );
						singnerCert = Base64.decode( signerCert_Base64 );						
					} catch( Exception e ) {
						singnerCert = "NULL".getBytes() ;	
					}
					
					connCertServer.clearParameters() ;
					connCertServer.addBytes( issuerName.getBytes() ) ;
					connCertServer.execute( ISecurityAPI.OP_CERTDB_OCSP_RESPONDER_CERT ) ;
					responderCert_Base64 = new String( connCertServer.getBytes( 1 ) );
					responderCert = Base64.decode( responderCert_Base64 );					
					
					connCertServer.clearParameters() ;
					connCertServer.addBytes( issuerName.getBytes() ) ;
					connCertServer.execute( ISecurityAPI.OP_CERTDB_OCSP_RESPONDERCA_CERT ) ;
					responderCACert_Base64 = new String( connCertServer.getBytes( 1 ) );
					responderCACert = Base64.decode( responderCACert_Base64 );
					
					connCertServer.clearParameters() ;
					connCertServer.addBytes( issuerName.getBytes() ) ;			
					connCertServer.execute( ISecurityAPI.OP_CERTDB_OCSPURL ) ;
					OCSPurl = new String( connCertServer.getBytes( 1 ) );
					
					/* generate OCSP request */
					connSecServer.clearParameters();
					connSecServer.addBytes( subjectCertificate );  //certificate
					connSecServer.addBytes( singnerCert );   //signer certificate
					connSecServer.addBytes( responderCert );   //responder certificate
					connSecServer.addBytes( responderCACert );  // responder's CA certificate
					connSecServer.addBytes( OCSPurl.getBytes() );   //OCSP URL string
					connSecServer.execute( ISecurityAPI.OP_PKCS7_GET_OCSP_RQST );
				
					/* verify OCSP */
					byte[] OCSPRequest = connSecServer.getBytes( 1 );
					connCertServer.clearParameters() ;
					connCertServer.addBytes( subjectCertificate );  //certificate
					connCertServer.addBytes( singnerCert );   //signer certificate
					connCertServer.addBytes( responderCert );   //responder certificate
					connCertServer.addBytes( responderCACert );  // responder's CA certificate
					connCertServer.addBytes( OCSPRequest );   //OCSP request
					connCertServer.addBytes( OCSPurl.getBytes() );   //OCSP URL string
					connCertServer.execute( ISecurityAPI.OP_CERT_VERIFY_FROM_OCSP );
					
					rtrn = new Integer( new String( connCertServer.getBytes( 1 ) ) ).intValue();
					if( rtrn==CERT_IS_REVOKED ) {
						throw new ISecurityRevokedException("憑證廢止");
					} else if( rtrn==CERT_IS_UNKNOWN ) {
						throw new ISecurityVerifyException("憑證狀態不明");
					} else if( rtrn == CERT_IS_CORRECT ) {
						isVerifyOK = true ;
					}
				break;
				
				case CERT_IS_PARTNER_WO_OCSP:
					isVerifyOK = true ;				
				break;
			
				case CERT_IS_REVOKED:
					throw new ISecurityRevokedException("憑證廢止");
				case CERT_IS_IN_CRL:
					throw new ISecurityRevokedException("憑證廢止(CRL)");				
				case CERT_IS_SUSPEND:
					throw new ISecuritySuspendException("憑證暫禁");					
				case CERT_IS_EXPIRED:
					throw new ISecurityExpiredException("憑證過期");					
				case CERT_IS_WO_ISSUER:
					throw new ISecurityIssuerNotFoundException("憑證無簽發單位憑證");
				case CERT_IS_FAIL_IN_ISSUER_VERIFY:
					throw new ISecurityIssuerVerifyException("憑證鏈檢核有誤");
				case CERT_IS_INVALID:
					throw new ISecurityVerifyException("憑證無效(錯誤)");
				case CERT_IS_UNREGISTERED:
					throw new ISecurityNotRegisterException("憑證未登記");
				case CERT_IS_UNKNOWN:
					throw new ISecurityVerifyException("憑證狀態不明");
				
				/* certificate is fully verified ok */
				case CERT_IS_CORRECT:
					isVerifyOK = true;
				break;
			}
			return isVerifyOK ;
		} finally {
			ClientEnv.returnConnection( "sec", connSecServer );
			ClientEnv.returnConnection( "cert", connCertServer );
		}
	}

	/**
	* This API is used to verify the certificate only, the validity of issuer certificate 
	* is not checked.<br>
	*
	*
	* @param   certificateByte   Certificate for self verification.
	* @return  If the certificate can be verified as valid, then return true, otherwise
	*                  return false.
	* @throws  ISecurityException
	*                -If parameter is not correct.   
	*                -if any unexpected error occurs.
	*
	*/
	public boolean verifyCertificateSelf( byte[] certificateByte )
		throws ISecurityException {

			if ( certificateByte == null )
				throw new ISecurityDataNotFoundException("certificate not set !");
				
			ClientConnection conn = null;
		
			try {
				conn = ClientEnv.getConnection( "cert" );
				conn.addBytes( certificateByte );
				conn.execute( ISecurityAPI.OP_CERT_VERIFY_SELF );
			
				// return the verification result.
				return new Boolean( new String( (conn.getBytes( 1 )) ) ).booleanValue() ;
			
			} finally {
				ClientEnv.returnConnection( "cert", conn );
			}

	}


/**
* This API is used to verify certificate status recorded in the RA database.
* 
* @param   certIssuerName   Issuer name of the certificate which is to be verified.
* @param	certSerialNumber Serial number of the certificate which is to be verified.
* @return  true if no failure status is reported.
* @throws  ISecurityException
*                -If the certificate is not registered.
*                -If the certificate is revoked.
*                -If the certificate is suspended or expired.
*                -if parameter is not correct.
*                -If any unexpected error occurs.
*/
	public boolean verifyCertificateFromRADB( X500NameStruct certIssuerName, String certSerialNumber )
		throws ISecurityException {
			if ( certIssuerName == null )
				throw new ISecurityDataNotFoundException("Issuer Name not set !");			

			if (((certIssuerName.countryName==null)&&(certIssuerName.organizationName==null))&&
				((certIssuerName.organizationUnitName==null)&&(certIssuerName.commonName==null)))
			 	throw new ISecurityDataNotFoundException("Issuer Name not set !");						
			 			

			if ( certSerialNumber == null )
				throw new ISecurityDataNotFoundException("certificate serial number not set !");

			ClientConnection conn = null;
        	
			try {
				conn = ClientEnv.getConnection( "cert" );
				conn.addBytes( certIssuerName.getBytes() );
				conn.addBytes( certSerialNumber.getBytes() );
			        conn.execute( ISecurityAPI.OP_CERT_VERIFY_FROM_RADB );
			        int rtrn = new Integer( new String( conn.getBytes( 1 ) ) ).intValue();
			        if( rtrn==CERT_IS_REVOKED )
					throw new ISecurityRevokedException("憑證廢止");
				else if( rtrn==CERT_IS_UNREGISTERED )
					throw new ISecurityOthersException("憑證未註冊");
				else if( rtrn==CERT_IS_SUSPEND )
					throw new ISecuritySuspendException("憑證暫禁");
				else if( rtrn==CERT_IS_EXPIRED )
					throw new ISecurityExpiredException("憑證過期");	        			        			        
    
				return true;
			}
			finally {
				ClientEnv.returnConnection( "cert", conn );
			}
			
	}



/**
* This API is used to verify certificate against the CRL.
* 
* @param   certIssuerName   Issuer name of the certificate which is to be verified.
* @param	certSerialNumber Serial number of the certificate which is to be verified.
* @return  If the certificate can be verified as valid, then return true, otherwise
*                  return false.
* @throws  ISecurityException
*                -if parameter is not correct.
*                -If any unexpected error occurs.
*/

	public boolean verifyCertificateFromCRL( X500NameStruct certIssuerName, String certSerialNumber ) 
	throws ISecurityException {		
		if ( certIssuerName == null )
			throw new ISecurityDataNotFoundException("Issuer Name not set !");			
			
		if (((certIssuerName.countryName==null)&&(certIssuerName.organizationName==null))&&
				((certIssuerName.organizationUnitName==null)&&(certIssuerName.commonName==null)))
			 	throw new ISecurityDataNotFoundException("Issuer Name not set !");						
			 			
		if ( certSerialNumber == null )
			throw new ISecurityDataNotFoundException("certificate serial number not set !");

		ClientConnection conn = null;
		
		try {
			conn = ClientEnv.getConnection( "cert" );
			conn.addBytes( certIssuerName.getBytes() );
			conn.addBytes( certSerialNumber.getBytes() );
			conn.execute( ISecurityAPI.OP_CERT_VERIFY_FROM_CRL );
				
			return new Boolean( new String( (conn.getBytes( 1 ))) ).booleanValue();
		}
		finally {
			ClientEnv.returnConnection( "cert", conn );
		}
	}


/**
* This API is used to verify certificate by the condition of subject's certificate 
* is verified by OCSP server.
*
* @param   certIssuerName   Issuer name of the certificate which is to be verified.
* @param	certSerialNumber Serial number of the certificate which is to be verified.
* @return  true if no failure status is reported.
* @throws  ISecurityException
*                -If the certificate is revoked.
*                -If the certificate status is unknown. 
*                -if parameter is not correct.
*                -If any unexpected error occurs.
*/

	public boolean verifyCertificateFromOCSP( X500NameStruct certIssuerName, String certSerialNumber ) 
	throws ISecurityException {		
		if ( certIssuerName == null )
			throw new ISecurityDataNotFoundException("Issuer Name not set !");			
			
		if (((certIssuerName.countryName==null)&&(certIssuerName.organizationName==null))&&
				((certIssuerName.organizationUnitName==null)&&(certIssuerName.commonName==null)))
			 	throw new ISecurityDataNotFoundException("Issuer Name not set !");						
			 			
		if ( certSerialNumber == null )
			throw new ISecurityDataNotFoundException("certificate serial number not set !");

		ClientConnection connSecServer = null;
		ClientConnection connCertServer = null;
		
		String	signerCert_Base64 = null ;  //signer Certificate Base64
		String	responderCert_Base64 = null ;  //responder Certificate Base64
		String	responderCACert_Base64 = null ;  //responder's CA Certificate Base64
		String	checkCert_Base64 = null ;  //checked Certificate Base64
		byte[]	singnerCert = null ;  //signer Certificate
		byte[]	responderCert = null ;  //responder Certificate
		byte[]	responderCACert = null ;  //responder's CA Certificate
		byte[]	subjectCertificate = null ;  //certificate which is to be verify
		
		try {
			connSecServer = ClientEnv.getConnection( "sec" );
			connCertServer = ClientEnv.getConnection( "cert" );
			
			CertificateDBProc CertDB=new CertificateDBProc();	
			checkCert_Base64= CertDB.getCertificateBySerial( certIssuerName,  certSerialNumber ) ;
			subjectCertificate = decodeCertBase64( checkCert_Base64 );
			
			try
			{
				connCertServer.clearParameters() ;
				connCertServer.addBytes( certIssuerName.getBytes() ) ;			
				connCertServer.execute( ISecurityAPI.OP_CERTDB_OCSP_SIGNER_CERT ) ;
				signerCert_Base64 = new String( connCertServer.getBytes( 1 ) );
				singnerCert = Base64.decode( signerCert_Base64 );
			}
			catch( Exception e )
			{
				singnerCert = "NULL".getBytes() ;	
			}
			
			connCertServer.clearParameters() ;
			connCertServer.addBytes( certIssuerName.getBytes() ) ;
			connCertServer.execute( ISecurityAPI.OP_CERTDB_OCSP_RESPONDER_CERT ) ;
			responderCert_Base64 = new String( connCertServer.getBytes( 1 ) );
			responderCert = Base64.decode( responderCert_Base64 );
					
			connCertServer.clearParameters() ;
			connCertServer.addBytes( certIssuerName.getBytes() ) ;
			connCertServer.execute( ISecurityAPI.OP_CERTDB_OCSP_RESPONDERCA_CERT ) ;
			responderCACert_Base64 = new String( connCertServer.getBytes( 1 ) );
			responderCACert = Base64.decode( responderCACert_Base64 );	
			
			connCertServer.clearParameters() ;
			connCertServer.addBytes( certIssuerName.getBytes() ) ;			
			connCertServer.execute( ISecurityAPI.OP_CERTDB_OCSPURL ) ;
			String OCSPurl = new String( connCertServer.getBytes( 1 ) );
						
			/* generate OCSP request */
			connSecServer.clearParameters();
			connSecServer.addBytes( subjectCertificate );  //certificate
			connSecServer.addBytes( singnerCert );   //signer certificate
			connSecServer.addBytes( responderCert );   //responder certificate
			connSecServer.addBytes( responderCACert );  // responder's CA certificate
			connSecServer.addBytes( OCSPurl.getBytes() );   //OCSP URL string
			connSecServer.execute( ISecurityAPI.OP_PKCS7_GET_OCSP_RQST );
			
			/* verify OCSP */
			byte[] OCSPRequest = connSecServer.getBytes( 1 );
			connCertServer.clearParameters() ;
			connCertServer.addBytes( subjectCertificate );  //certificate
			connCertServer.addBytes( singnerCert );   //signer certificate
			connCertServer.addBytes( responderCert );   //responder certificate
			connCertServer.addBytes( responderCACert );  // responder's CA certificate
			connCertServer.addBytes( OCSPRequest );   //OCSP request
			connCertServer.addBytes( OCSPurl.getBytes() );   //OCSP URL string
			connCertServer.execute( ISecurityAPI.OP_CERT_VERIFY_FROM_OCSP );
			
			int rtrn = new Integer( new String( connCertServer.getBytes( 1 ) ) ).intValue();
			if( rtrn==CERT_IS_REVOKED )
				throw new ISecurityRevokedException("憑證廢止");
			else if( rtrn==CERT_IS_UNKNOWN )
				throw new ISecurityVerifyException("憑證狀態不明");
    
			return true;
		}
		finally {
			ClientEnv.returnConnection( "sec", connSecServer );
			ClientEnv.returnConnection( "cert", connCertServer );
		}
	}
	
/**
* This API is used to get a PKCS#10 CSR.
* 
* @param    privateKeyLabel   Private key label.
* @param    publicKeyLabel   Corresponding public key label.
* @param    subjectname  Subject Name. (X500NameStruct)
* @param    skeyUsage   Key usage. This parameter should be one of the following string.<br>
* 	"Encrypt" For encryption and key exchange.<br>
* 	"Sign" For signature verification.<br>
* @return	CSR string.
* @throws  ISecurityException
*	         -If parameter is not correct.   
*                -if any unexpected error occurs.
*/		

	public String getCSR( String privateKeyLabel, String publicKeyLabel,
			X500NameStruct subjectname, String skeyUsage ) throws ISecurityException
	{
		java.io.FileOutputStream out = null;
		try
		{
			out=new java.io.FileOutputStream("/home/isec/temp.log");
			out.write( privateKeyLabel.getBytes() );
			out.write( publicKeyLabel.getBytes() );
			out.write( subjectname.toString().getBytes() );
			out.write( skeyUsage.getBytes() );
		}
		catch(Exception e)
		{
		
		}
		finally
		{
			try { if ( out != null ) out.close(); } catch( Exception e ) {}
		}

		if ( privateKeyLabel == null )
			throw new ISecurityDataNotFoundException("private Key Lable not set !");			

		if ( publicKeyLabel == null )
			throw new ISecurityDataNotFoundException("public Key Lable not set !");			

		if ( subjectname == null )
			throw new ISecurityDataNotFoundException("subject Name not set !");			
			
		if (((subjectname.countryName==null)&&(subjectname.organizationName==null))&&
				((subjectname.organizationUnitName==null)&&(subjectname.commonName==null)))
			 	throw new ISecurityDataNotFoundException("subject Name not set !");						
			 			
		if ( skeyUsage == null )
			throw new ISecurityDataNotFoundException("key Usage not set !");			
		else if ( skeyUsage.equalsIgnoreCase("Sign") )
			skeyUsage = "Sign" ;
		else if ( skeyUsage.equalsIgnoreCase("Encrypt") )
			skeyUsage = "Encrypt" ;
		else
			throw new ISecurityParameterException("Key Usage must be Sign or Encrypt") ;

		ClientConnection conn = null;

		try {
			conn = ClientEnv.getConnection( "key" );
			conn.addBytes( privateKeyLabel.getBytes() );
			conn.addBytes( publicKeyLabel.getBytes() );
			conn.addBytes( subjectname.getBytes() );
			conn.addBytes( skeyUsage.getBytes() );
			conn.execute( ISecurityAPI.OP_KEY_GET_CSR );
			
			return new String( conn.getBytes( 1 ) ) ;
		}
		finally {
			ClientEnv.returnConnection( "key", conn );
		}
	}


	/**
	* This API is used to create CSR and renew String for renew certificate. <br>
	* The return value has two parts, first part is Signed Renew String in SignedEnvelop format,
	* second part is PKCS#10 CSR.
	* 
	* @param    certIssuerName   Issuer name of the certificate to renew.
	* @param    certSerialNumber   Serial number of the certificate to renew.
	* @param    privateKeyLabel   Private key label.
	* @param    publicKeyLabel   Corresponding public key label.
	* @return Signed Renew String in SignedEnvelop format
	*                and PKCS#10 CSR.
	* @throws  ISecurityException
	*         -If sign operation is failed.
	*	  -If parameter is not correct.   
	*         -if any unexpected error occurs.
	*/
	
	public String renewCert( X500NameStruct certIssuerName, String certSerialNumber,
					String privateKeyLabel, String publicKeyLabel ) throws ISecurityException {
		
		if ( certIssuerName == null )
			throw new ISecurityDataNotFoundException("Issuer Name not set !");

		if (((certIssuerName.countryName==null)&&(certIssuerName.organizationName==null))&&
				((certIssuerName.organizationUnitName==null)&&(certIssuerName.commonName==null)))
			 	throw new ISecurityDataNotFoundException("Issuer Name not set !");						
			 			
		if ( certSerialNumber == null )
			throw new ISecurityDataNotFoundException("certificate serial number not set !");
			
		if ( privateKeyLabel == null )
			throw new ISecurityDataNotFoundException("private Key Lable not set !");			
		
		if ( publicKeyLabel == null )
			throw new ISecurityDataNotFoundException("public Key Lable not set !");

		try
		{
 			String cert=null;
			String renewString=null;
			String 	signedRenewString=null;
			String csrString=null;
		
			// get certificate, renew string, CSR, and return 
			CertificateDBProc cdbp = new CertificateDBProc();
			CertificateProc cp = new CertificateProc();
			PKCS7SignatureProc psp = new PKCS7SignatureProc() ;              				
			
			cert = cdbp.getCertificateBySerial( certIssuerName, certSerialNumber );
			
			CertInfo ci= new CertInfo( Base64.decode( cert ) );
			
			renewString=cdbp.getCARenewString(certIssuerName);
			
			psp.setDataContentByString( renewString );
			psp.sign( cert, "SHA1", "RSA" );
			signedRenewString=psp.getSignedEnvelopByString(); 				
			
			csrString=cp.getCSR( privateKeyLabel, publicKeyLabel, ci.getSubjectName(), 
								 ci.getKeyUsage() );	
			
			return new StringBuffer()
				.append( "** Renew String **\r\n" )
				.append( signedRenewString )
				.append( "\r\n\n" )
				.append( "** CSR **" )
				.append( "\r\n" )
				.append( csrString ).toString();
		}
		catch( Throwable e )
		{
			throw  e ;
		}
	} 


/**
* This API is used to request the signer certificate to the CA. <br>
* The request URL string parameter is the URL string of CA's requesting web site. 
* 
* @param	csrBase64		Signed CSR in Base64 or in CSR file format.
* @param	requestURL    	The URL of Certificate requesting for online certificate apply.
* @return  Base64 signer certificate.
* @throws  ISecurityException
*                -If certificate request failed.
*                -If any other unexpected error has occured.
*/

	public String onLineRequestCertificate( String csrBase64, String requestURL )
		throws ISecurityException {
		
		if ( csrBase64 == null )
			throw new ISecurityDataNotFoundException("Base64 Certificate not set !");

		if ( requestURL == null )
			throw new ISecurityDataNotFoundException("request certificate URL not set !");
             
		ClientConnection conn = null;

		try {
			conn = ClientEnv.getConnection( "cert" );
			conn.addBytes( csrBase64.getBytes() );
			conn.addBytes( requestURL.getBytes() );
			conn.execute( ISecurityAPI.OP_CERT_ONLINE_REQ_CERT );
			return new String( (conn.getBytes( 1 )) ) ;
		}
		finally {
			ClientEnv.returnConnection( "cert", conn );
		}
	}


/**
* This API is used to request the CA to revoke certificate. <br>
* The request URL string parameter is the URL string of CA's revoking web site.
* 
* @param 	certIssuerName  	Issuer Name of the certificate.
* @param	certSerialNumber	Serial Number of the certificate.
* @param	revokePass			Revocation password which is used to revoke certificate.
* @param	revokeURL    		The URL of revoking certificates.
* @throws  ISecurityException
*                -If certificate revocation failed.
*                -If any other unexpected error has occured.
*/
	public void onLineRevokeCertificate( X500NameStruct certIssuerName,
		String certSerialNumber, String revokePass, String revokeURL ) throws ISecurityException {
	
		if ( certIssuerName == null )
			throw new ISecurityDataNotFoundException("Issuer Name not set !");
		
		if (((certIssuerName.countryName==null)&&(certIssuerName.organizationName==null))&&
				((certIssuerName.organizationUnitName==null)&&(certIssuerName.commonName==null)))
			 	throw new ISecurityDataNotFoundException("Issuer Name not set !");						
			 			
		if ( certSerialNumber == null )
			throw new ISecurityDataNotFoundException("certificate serial number not set !");
			
		if ( revokePass == null )
			throw new ISecurityDataNotFoundException("Revoke Password not set !");

		if ( revokeURL == null )
			throw new ISecurityDataNotFoundException("Revoke URL not set !");             
             
		ClientConnection conn = null;

		try {
			conn = ClientEnv.getConnection( "cert" );
			conn.addBytes( certIssuerName.getBytes() );
			conn.addBytes( certSerialNumber.getBytes() );
			conn.addBytes( revokePass.getBytes() );
			conn.addBytes( revokeURL.getBytes() );
			
			conn.execute( ISecurityAPI.OP_CERT_ONLINE_REVK_CERT );
		}
		finally {
			ClientEnv.returnConnection( "cert", conn );
		}		
	}


/**
* This API is used to download the CRL from the designated URL and store it to a file. <br>
* The connection type is chosen by "server.tcpip.start" in the "isecachn" resource bundle.
* 
* @param   crlPath      Full path of downloaded CRL.
* @param   crlGetURL    CRL URL.
* @throws  ISecurityException
*                -If CRL download failed.
*                -If any other unexpected error has occured.
*/
	public void onLineGetCRL( String crlPath, String crlGetURL ) throws ISecurityException {

		if ( crlPath == null )
			throw new ISecurityDataNotFoundException("CRL path not set !");

		if ( crlGetURL == null )
			throw new ISecurityURLException("CRL URL not set !");

		ClientConnection conn = null;
		ResourceBundle bundle = ResourceBundle.getBundle("isecachn");
		String status = "FALSE";
		
		try {
			status = bundle.getString( "server.tcpip.start" );
		} catch( Exception ex ) {}
		
		try {
			if ( status.equalsIgnoreCase("TRUE") ) {
				conn = ClientEnv.getConnection( "tcpip" );
			} else {
				conn = ClientEnv.getConnection( "cert" );
			}
			conn.addBytes( crlGetURL.getBytes() );
			conn.execute( ISecurityAPI.OP_CERT_GET_CRL );                
                
			java.io.FileOutputStream OutputStream; 
			OutputStream = new java.io.FileOutputStream( crlPath ); 
			try {
				OutputStream.write( conn.getBytes( 1 ) ) ;
			} finally {
				OutputStream.close();
			}
			
		}catch( ISecurityURLException e ) {	
			throw new ISecurityURLException( e.toString() ) ;
		}catch( ISecurityException e ) {
			throw new ISecurityException( e.toString() ) ;
		}catch( java.io.IOException e ) {
			throw new ISecurityOperationException( e.toString() ) ;							
		}finally {
			if ( status.equalsIgnoreCase("TRUE") ) {
				ClientEnv.returnConnection( "tcpip", conn );
			} else {
				ClientEnv.returnConnection( "cert", conn );
			}
		}
	}



/**
* This API is used to get RSA public key from a certificate.  RSA public key value ,which you will get,
* will be encapsulated in RSAKeyValue structure.
* 
* @param	certificate		Certificate in binary format.
* @return RSAKeyValue which represented the RSA public key.
* @throws  ISecurityException
*                -If errors occurs while get public key from certificate.
*                -If any other unexpected error has occured.
*/
	public RSAKeyValue getCertPublicKey( byte[] certificate)
		throws ISecurityException {

		RSAKeyValue publicValue = null ;	
		ClientConnection conn = null;
        	
		try {
			conn = ClientEnv.getConnection( "cert" );
			conn.addBytes( certificate );
			conn.execute( ISecurityAPI.OP_CERT_GET_CERT_PUBLICKEY );
			
			publicValue = new RSAKeyValue( (conn.getBytes( 1 ) ) );			
		}
		finally {
			ClientEnv.returnConnection( "cert", conn );
		}
		
		return publicValue;
	}

}
