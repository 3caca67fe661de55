/*
 * Reports a missing key with code EX_KeyNotFound (28) and a fixed description set by either
 * constructor.
 */
package com.syrorex.isecurityachn;

public class ISecurityKeyNotFoundException extends ISecurityException {

	public ISecurityKeyNotFoundException(){
		exId = EX_KeyNotFound;
		exMsg = "無此金鑰";
	}

	public ISecurityKeyNotFoundException(String message){
		super( message );
		exId = EX_KeyNotFound;
		exMsg = "無此金鑰";
	}
}
