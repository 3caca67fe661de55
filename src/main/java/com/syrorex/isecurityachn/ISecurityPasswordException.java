/*
 * Reports a wrong password with code EX_Password (22) and a fixed description set by both
 * constructors.
 */
package com.syrorex.isecurityachn;

public class ISecurityPasswordException extends ISecurityException {
	
	public ISecurityPasswordException(){
		exId = EX_Password;
		exMsg = "密碼錯誤";
	}
	public ISecurityPasswordException(String message){
		super( message );
		exId = EX_Password;
		exMsg = "密碼錯誤";
	}
	
}
