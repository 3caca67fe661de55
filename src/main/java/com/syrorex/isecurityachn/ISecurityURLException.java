/*
 * Exception with fixed code 23 and a fixed message, set by both constructors.
 */
package com.syrorex.isecurityachn;

public class ISecurityURLException extends ISecurityException
{
	public ISecurityURLException()
	{
		exId = 23;
		exMsg = "通訊錯誤";
	}


	public ISecurityURLException(String message)
	{
		super(message);
		exId = 23;
		exMsg = "通訊錯誤";
	}
}
