/*
 * Reports a not-registered error with code EX_NotRegister (10) and a fixed description, keeping
 * any given message.
 */
package com.syrorex.isecurityachn;

public class ISecurityNotRegisterException extends ISecurityException {
	
	public ISecurityNotRegisterException(){
		exId = EX_NotRegister;
		exMsg = "未登記錯誤";
	}
	public ISecurityNotRegisterException(String message){
		super( message );
		exId = EX_NotRegister;
		exMsg = "未登記錯誤";
	}	
}
