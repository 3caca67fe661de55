/*
 * Exception with fixed code 16 and a fixed message, set by both constructors after parent setup.
 */
package com.syrorex.isecurityachn;

public class ISecurityUploadFormatException extends ISecurityException
{
	public ISecurityUploadFormatException()
	{
		exId = 16;
		exMsg = "上傳資料格式錯誤";
	}


	public ISecurityUploadFormatException(String message)
	{
		super(message);
		exId = 16;
		exMsg = "上傳資料格式錯誤";
	}
}
