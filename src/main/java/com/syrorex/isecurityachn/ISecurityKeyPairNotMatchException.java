/*
 * Reports that a key pair does not match, with code EX_KeyPairNotMatch (15) and a fixed
 * description from both constructors.
 */
package com.syrorex.isecurityachn;

public class ISecurityKeyPairNotMatchException extends ISecurityException {

	public ISecurityKeyPairNotMatchException(){
		exId = EX_KeyPairNotMatch;
		exMsg = "金鑰對不相符";
	}

	public ISecurityKeyPairNotMatchException(String message){
		super( message );
		exId = EX_KeyPairNotMatch;
		exMsg = "金鑰對不相符";
	}
}
