/*
 * Exception with fixed code 32 and a fixed message, set by both constructors after parent
 * construction.
 */
package com.syrorex.isecurityachn;

public class ISecurityReferenceValidException extends ISecurityException
{
	public ISecurityReferenceValidException()
	{
		exId = 32;
		exMsg = "Reference驗證錯誤";
	}


	public ISecurityReferenceValidException(String message)
	{
		super(message);
		exId = 32;
		exMsg = "Reference驗證錯誤";
	}
}
