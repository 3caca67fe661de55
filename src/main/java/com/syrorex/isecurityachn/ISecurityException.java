/*
 * Base checked exception for the package, carrying a numeric error code and a fixed descriptive
 * text beside the standard detail message. Each subclass sets exId to one of the EX_ constants and
 * exMsg to its own text in both constructors. These assignments run after the implicit super()
 * call has set exId to EX_NONE, so the subclass values win. getExMsg then joins the description,
 * the code and the message into one string.
 */
package com.syrorex.isecurityachn;

public class ISecurityException extends java.lang.Exception {

	/**
	 * Error codes run from 1 to 34 with no gaps; each subclass shown takes its own, and EX_NONE
	 * marks the base class itself.
	 */
	public static final int EX_NONE                 = 1;
	public static final int EX_Parameter            = 2;
	public static final int EX_Memory               = 3;
	public static final int EX_Operation            = 4;
	public static final int EX_CertNotFound         = 5;
	public static final int EX_Format               = 6;
	public static final int EX_IssuerNotFound       = 7;
	public static final int EX_IssuerVerify         = 8;
	public static final int EX_Expired              = 9;

	public static final int EX_NotRegister          = 10; 
	public static final int EX_Suspend              = 11;
	public static final int EX_Revoked              = 12;  
	public static final int EX_NoPublicKey          = 13; 
	
	public static final int EX_NoPrivateKey         = 14;
	public static final int EX_KeyPairNotMatch      = 15;  
	public static final int EX_UploadFormat         = 16;
	public static final int EX_DownloadFormat       = 17;
	
	public static final int EX_InputFormat          = 18;
	public static final int EX_TemplateFormat       = 19;  
	public static final int EX_DataNotFound         = 20;
	public static final int EX_FileNotFound         = 21;
	
	public static final int EX_Password             = 22;
	public static final int EX_URL                  = 23;   
	public static final int EX_Crypto               = 24;
	public static final int EX_KeyType              = 25;
	
	public static final int EX_Algorithm            = 26;
	public static final int EX_KeyLength            = 27;   
	public static final int EX_KeyNotFound          = 28;
	public static final int EX_Others               = 29;
	
    public static final int EX_KeyExist             = 30;
    public static final int EX_SignatureValid       = 31;
    public static final int EX_ReferenceValid       = 32;
    public static final int EX_Verify               = 33;
    public static final int EX_NoAKeyAccessRight    = 34;

	/**
	 * Both constructors overwrite this 0 with EX_NONE before any caller can read it.
	 */
	protected int exId = 0;
	protected String exMsg = "i-Security 錯誤";
	
	public ISecurityException(){
		exId = EX_NONE;
	}
	public ISecurityException(String message){
		super( message );
		exId = EX_NONE;
	}
	
	public int getExId(){
		return exId;
	}
	
	/**
	 * Returns three lines: description, code, then detail message. For example, new
	 * ISecurityPasswordException("bad pin") yields "密碼錯誤\n22\nbad pin". After a no-argument
	 * constructor, getMessage() is null and the last line is the text "null".
	 */
	public String getExMsg(){
		String msg = "" ;
		msg = msg + exMsg + "\n";
		msg = msg + getExId() + "\n";
		msg = msg + getMessage();
		return msg ;
	}
	
}
