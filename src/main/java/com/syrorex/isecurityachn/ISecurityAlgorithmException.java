/*
 * Thrown for an unknown algorithm; both constructors set code EX_Algorithm (26) and a fixed
 * description.
 */
package com.syrorex.isecurityachn;

public class ISecurityAlgorithmException extends ISecurityException {
	
	public ISecurityAlgorithmException(){
		exId  = EX_Algorithm;
		exMsg = "無此邏輯演算法";
	}
	public ISecurityAlgorithmException(String message){
		super( message );
		exId  = EX_Algorithm;
		exMsg = "無此邏輯演算法";		
	}	
}
