/*
 * Exception with fixed code 31 and a fixed message, set by both constructors after parent setup.
 */
package com.syrorex.isecurityachn;

public class ISecuritySignatureValidException extends ISecurityException
{
	public ISecuritySignatureValidException()
	{
		exId = 31;
		exMsg = "簽章值驗證錯誤";
	}


	public ISecuritySignatureValidException(String message)
	{
		super(message);
		exId = 31;
		exMsg = "簽章值驗證錯誤";
	}
}
