/*
 * Reports that no matching private key was found, with code EX_NoPrivateKey (14); both
 * constructors take the description from the public PRI_KEY_NO_FOUND constant.
 */
package com.syrorex.isecurityachn;

public class ISecurityNoPrivateKeyException extends ISecurityException {
	public static final String PRI_KEY_NO_FOUND = "找不到對應之Private Key";
	
	public ISecurityNoPrivateKeyException(){
		exId = EX_NoPrivateKey;
		exMsg = PRI_KEY_NO_FOUND;
	}
	
	public ISecurityNoPrivateKeyException(String message){
		super( message );
		exId = EX_NoPrivateKey;
		exMsg = PRI_KEY_NO_FOUND;
	}
}
