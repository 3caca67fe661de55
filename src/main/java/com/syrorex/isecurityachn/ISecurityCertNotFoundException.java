/*
 * Signals a missing certificate: both constructors set code EX_CertNotFound (5) and a fixed
 * description.
 */
package com.syrorex.isecurityachn;

public class ISecurityCertNotFoundException extends ISecurityException {

	public ISecurityCertNotFoundException(){
		exId = EX_CertNotFound;
		exMsg = "無此憑證";
	}
	public ISecurityCertNotFoundException(String message){
		super( message );
		exId = EX_CertNotFound;
		exMsg = "無此憑證";
	}	
}
