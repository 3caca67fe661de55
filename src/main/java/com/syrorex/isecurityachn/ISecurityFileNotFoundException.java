/*
 * Reports a missing file, setting code EX_FileNotFound (21) and a fixed description whichever
 * constructor is used.
 */
package com.syrorex.isecurityachn;

public class ISecurityFileNotFoundException extends ISecurityException {
	
	public ISecurityFileNotFoundException(){
		exId = EX_FileNotFound;
		exMsg = "無此檔案";
	}
	public ISecurityFileNotFoundException(String message){
		super( message );
		exId = EX_FileNotFound;
		exMsg = "無此檔案";
	}
	
}
