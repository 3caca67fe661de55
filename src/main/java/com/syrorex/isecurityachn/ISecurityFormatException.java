/*
 * Reports a format error with code EX_Format (6) and a fixed description; the message constructor
 * also keeps caller text.
 */
package com.syrorex.isecurityachn;

public class ISecurityFormatException extends ISecurityException {
	
	public ISecurityFormatException(){
		exId  = EX_Format;
		exMsg = "格式錯誤";
	}
	public ISecurityFormatException(String message){
		super( message );
		exId  = EX_Format;
		exMsg = "格式錯誤";		
	}	
}
