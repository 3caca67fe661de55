/*
 * Signals that requested data was not found, tagging it with EX_DataNotFound (20) and a fixed
 * description.
 */
package com.syrorex.isecurityachn;

public class ISecurityDataNotFoundException extends ISecurityException {
	
	public ISecurityDataNotFoundException(){
		exId = EX_DataNotFound;
		exMsg = "無此資料";
	}
	public ISecurityDataNotFoundException(String message){
		super( message );
		exId = EX_DataNotFound;
		exMsg = "無此資料";
	}
}
