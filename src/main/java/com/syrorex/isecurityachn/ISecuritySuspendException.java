/*
 * Exception with fixed code 11 and a fixed message, set by both constructors.
 */
package com.syrorex.isecurityachn;

public class ISecuritySuspendException extends ISecurityException
{
	public ISecuritySuspendException()
	{
		exId = 11;
		exMsg = "憑證暫禁錯誤";
	}


	public ISecuritySuspendException(String message)
	{
		super(message);
		exId = 11;
		exMsg = "憑證暫禁錯誤";
	}
}
