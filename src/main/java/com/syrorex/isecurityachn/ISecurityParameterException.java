/*
 * Reports a bad parameter with code EX_Parameter (2) and a fixed description, keeping any caller
 * message.
 */
package com.syrorex.isecurityachn;

public class ISecurityParameterException extends ISecurityException {

	public ISecurityParameterException(){
		exId = EX_Parameter;
		exMsg = "參數錯誤";
	}
	public ISecurityParameterException(String message){
		super( message );
		exId = EX_Parameter;
		exMsg = "參數錯誤";
	}
	
}
