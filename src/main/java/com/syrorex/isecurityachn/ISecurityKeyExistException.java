/*
 * Reports that a key already exists, setting EX_KeyExist (30) and a fixed description in both
 * constructors.
 */
package com.syrorex.isecurityachn;

public class ISecurityKeyExistException extends ISecurityException {

	public ISecurityKeyExistException(){
		exId = EX_KeyExist;
		exMsg = "此金鑰已存在";
	}

	public ISecurityKeyExistException(String message){
		super( message );
		exId = EX_KeyExist;
		exMsg = "此金鑰已存在";
	}
}
