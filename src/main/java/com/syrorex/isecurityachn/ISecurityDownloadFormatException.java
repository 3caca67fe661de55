/*
 * Reports badly formatted downloaded data with code EX_DownloadFormat (17) and a fixed description
 * from both constructors.
 */
package com.syrorex.isecurityachn;

public class ISecurityDownloadFormatException extends ISecurityException {
	
	public ISecurityDownloadFormatException(){
		exId = EX_DownloadFormat;
		exMsg = "下傳資料格式錯誤";
	}
	public ISecurityDownloadFormatException(String message){
		super( message );
		exId = EX_DownloadFormat;
		exMsg = "下傳資料格式錯誤";
	}
}
