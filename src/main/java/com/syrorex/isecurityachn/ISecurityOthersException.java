/*
 * Reports an unidentified error with code EX_Others (29) and a fixed description.
 */
package com.syrorex.isecurityachn;

public class ISecurityOthersException extends ISecurityException {
	
	public ISecurityOthersException(){
		exId = EX_Others;
		exMsg = "不明錯誤";
	}
	public ISecurityOthersException(String message){
		super( message );
		exId = EX_Others;
		exMsg = "不明錯誤";		
	}	
}
