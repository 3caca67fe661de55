/*
 * Reports that no matching public key was found, setting EX_NoPublicKey (13) and a fixed
 * description in both constructors.
 */
package com.syrorex.isecurityachn;

public class ISecurityNoPublicKeyException extends ISecurityException {
	
	public ISecurityNoPublicKeyException(){
		exId = EX_NoPublicKey;
		exMsg = "找不到對應之Public Key";
	}
	
	public ISecurityNoPublicKeyException(String message){
		super( message );
		exId = EX_NoPublicKey;
		exMsg = "找不到對應之Public Key";
	}
}
