/*
 * Exception with fixed code 19 and a fixed message, set by both constructors after parent
 * construction.
 */
package com.syrorex.isecurityachn;

public class ISecurityTemplateFormatException extends ISecurityException
{
	public ISecurityTemplateFormatException()
	{
		exId = 19;
		exMsg = "Template格式錯誤";
	}


	public ISecurityTemplateFormatException(String message)
	{
		super(message);
		exId = 19;
		exMsg = "Template格式錯誤";
	}
}
