/*
 * Reports insufficient memory using code EX_Memory (3) and a fixed description assigned in both
 * constructors.
 */
package com.syrorex.isecurityachn;

public class ISecurityMemoryException extends ISecurityException {
	
	public ISecurityMemoryException(){
		exId  = EX_Memory;
		exMsg = "記憶體不足";
	}
	public ISecurityMemoryException(String message){
		super( message );
		exId  = EX_Memory;
		exMsg = "記憶體不足";		
	}	
}
