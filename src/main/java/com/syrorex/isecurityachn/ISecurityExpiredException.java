/*
 * Reports an expiry error; both constructors set EX_Expired (9) and a fixed description over the
 * base defaults.
 */
package com.syrorex.isecurityachn;

public class ISecurityExpiredException extends ISecurityException {
	
	public ISecurityExpiredException(){
		exId = EX_Expired;
		exMsg = "過期 錯誤";
	}
	public ISecurityExpiredException(String message){
		super( message );
		exId = EX_Expired;
		exMsg = "過期 錯誤";
	}
	
}
