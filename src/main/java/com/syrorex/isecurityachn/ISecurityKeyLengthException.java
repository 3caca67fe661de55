/*
 * Reports a wrong key length with code EX_KeyLength (27) and a fixed description; caller text
 * stays available.
 */
package com.syrorex.isecurityachn;

public class ISecurityKeyLengthException extends ISecurityException {

	public ISecurityKeyLengthException(){
		exId = EX_KeyLength;
		exMsg = "金鑰長度錯誤";
	}

	public ISecurityKeyLengthException(String message){
		super( message );
		exId = EX_KeyLength;
		exMsg = "金鑰長度錯誤";
	}
}
