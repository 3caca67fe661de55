/*
 * Reports that no issuer certificate was found; both constructors set EX_IssuerNotFound (7) and a
 * matching fixed description.
 */
package com.syrorex.isecurityachn;

public class ISecurityIssuerNotFoundException extends ISecurityException {
	
	public ISecurityIssuerNotFoundException(){
		exId  = EX_IssuerNotFound;
		exMsg = "無此簽發單位憑證";
	}
	public ISecurityIssuerNotFoundException(String message){
		super( message );
		exId  = EX_IssuerNotFound;
		exMsg = "無此簽發單位憑證";		
	}	
}
