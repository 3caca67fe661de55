/*
 * Reports a wrong key type with code EX_KeyType (25) and a fixed description, keeping any caller
 * message.
 */
package com.syrorex.isecurityachn;

public class ISecurityKeyTypeException extends ISecurityException {

	public ISecurityKeyTypeException(){
		exId = EX_KeyType;
		exMsg = "金鑰型態錯誤";
	}

	public ISecurityKeyTypeException(String message){
		super( message );
		exId = EX_KeyType;
		exMsg = "金鑰型態錯誤";
	}
}
