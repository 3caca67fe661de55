/*
 * Signals a failed cryptographic operation with code EX_Crypto (24) and a fixed description,
 * keeping any given message.
 */
package com.syrorex.isecurityachn;

public class ISecurityCryptoException extends ISecurityException {
	
	public ISecurityCryptoException(){
		exId = EX_Crypto;
		exMsg = "亂碼化運算錯誤";
	}
	public ISecurityCryptoException(String message){
		super( message );
		exId = EX_Crypto;
		exMsg = "亂碼化運算錯誤";
	}
}
