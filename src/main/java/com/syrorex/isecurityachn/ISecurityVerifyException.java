/*
 * Exception with fixed code 33 and a fixed message, set by both constructors.
 */
package com.syrorex.isecurityachn;

public class ISecurityVerifyException extends ISecurityException
{
	public ISecurityVerifyException()
	{
		exId = 33;
		exMsg = "驗章錯誤";
	}


	public ISecurityVerifyException(String message)
	{
		super(message);
		exId = 33;
		exMsg = "驗章錯誤";
	}
}
