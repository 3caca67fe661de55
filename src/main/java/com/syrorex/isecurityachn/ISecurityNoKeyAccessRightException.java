/*
 * Reports missing key access rights; both constructors set code EX_NoAKeyAccessRight (34) and a
 * fixed description over the base defaults.
 */
package com.syrorex.isecurityachn;

public class ISecurityNoKeyAccessRightException extends ISecurityException {
	
	public ISecurityNoKeyAccessRightException(){
		exId = EX_NoAKeyAccessRight;
		exMsg = "無金鑰存取權限";
	}
	
	public ISecurityNoKeyAccessRightException(String message){
		super( message );
		exId = EX_NoAKeyAccessRight;
		exMsg = "無金鑰存取權限";
	}
}
