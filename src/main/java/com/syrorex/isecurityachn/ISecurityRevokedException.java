/*
 * Exception with fixed code 12 and a fixed message, set by both constructors.
 */
package com.syrorex.isecurityachn;

public class ISecurityRevokedException extends ISecurityException
{
	public ISecurityRevokedException()
	{
		exId = 12;
		exMsg = "憑證中止(註銷)錯誤";
	}


	public ISecurityRevokedException(String message)
	{
		super(message);
		exId = 12;
		exMsg = "憑證中止(註銷)錯誤";
	}
}
