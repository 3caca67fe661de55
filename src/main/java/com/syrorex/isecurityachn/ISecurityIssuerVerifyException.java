/*
 * Reports a failed issuer verification with code EX_IssuerVerify (8) and a fixed description, plus
 * any caller message.
 */
package com.syrorex.isecurityachn;

public class ISecurityIssuerVerifyException extends ISecurityException {

	public ISecurityIssuerVerifyException(){
		exId = EX_IssuerVerify;
		exMsg = "簽發者驗證錯誤";		
	}
	public ISecurityIssuerVerifyException(String message){
		super( message );
		exId = EX_IssuerVerify;
		exMsg = "簽發者驗證錯誤";		
	}	
}
