/*
 * Reports badly formatted input data using code EX_InputFormat (18) and a fixed description set by
 * both constructors.
 */
package com.syrorex.isecurityachn;

public class ISecurityInputFormatException extends ISecurityException {
	
	public ISecurityInputFormatException(){
		exId = EX_InputFormat;
		exMsg = "輸入資料格式錯誤";
	}
	public ISecurityInputFormatException( String message ){
		super( message );
		exId = EX_InputFormat;
		exMsg = "輸入資料格式錯誤";
	}
	
}
