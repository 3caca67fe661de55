/*
 * Reports a processing error with code EX_Operation (4) and a fixed description set by both
 * constructors.
 */
package com.syrorex.isecurityachn;

public class ISecurityOperationException extends ISecurityException {
	
	public ISecurityOperationException(){
		exId  = EX_Operation;
		exMsg = "處理錯誤";
	}
	public ISecurityOperationException(String message){
		super( message );
		exId  = EX_Operation;
		exMsg = "處理錯誤";		
	}	
}
