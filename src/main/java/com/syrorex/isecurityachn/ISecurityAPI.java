/*
 * Defines the integer operation codes by which callers name a security operation, in numbered
 * groups: connection control codes below 1000, then PKCS7 codes from 1001, XML from 2001,
 * certificate from 3001, certificate store from 4001, key from 5001 and password from 6001. Each
 * group has a _BGN and _END pair whose values equal its first and last operation codes, so the
 * inclusive pair that brackets a code tells its group. The group ranges do not overlap, and
 * OP_HANDSHAKE lies above all of them. Every member is a static constant, so the class holds no
 * state of its own.
 */
package com.syrorex.isecurityachn;

public class ISecurityAPI {
	/**
	 * Control codes sit below 1000, outside every group range, and have no _BGN/_END pair.
	 */
	public static final int OP_EXCEPTION              = 100;
	public static final int OP_CLIENT_STOP            = 110;
	public static final int OP_STOP_SERVER            = 119;

    public static final int OP_VERIFY_SOCKET          = 168;

    public static final int OP_CHALLENGE_RESPONSE     = 180;
    /**
     * Unlike the other control codes, this value lies far above every group range, so no group
     * bracket can match it.
     */
    public static final int OP_HANDSHAKE              = 960051513;
	/**
	 * Codes in this block are not declared in numeric order: 104 comes after 180.
	 */
	public static final int OP_SEND_CLINET_ID         = 104; 

	/**
	 * OP_PKCS7_BGN and OP_PKCS7_SIGN share the value 1001, so a Java switch can hold only one of
	 * the two as a case label, since duplicate case labels do not compile.
	 */
	public static final int OP_PKCS7_BGN              = 1001;	
	/**
	 * The end bound equals OP_PKCS7_DecodeEnvelopedData, so a range test that excluded the end
	 * would leave that operation out of the group.
	 */
	public static final int OP_PKCS7_END              = 1005;	

	public static final int OP_PKCS7_SIGN             = 1001;
	public static final int OP_PKCS7_VERIFY           = 1002;
	public static final int OP_PKCS7_GET_OCSP_RQST    = 1003;
	/**
	 * 1004 is skipped, so the range 1001 to 1005 also contains a value with no named operation.
	 */
	public static final int OP_PKCS7_DecodeEnvelopedData = 1005; 
	
	/**
	 * XML codes span 2001 to 2003, and both bounds coincide with real operations: OP_XML_SIGN and
	 * OP_XML_PARSE.
	 */
	public static final int OP_XML_BGN                = 2001;		
    public static final int OP_XML_END                = 2003;		

	public static final int OP_XML_SIGN               = 2001;		
	public static final int OP_XML_VERIFY             = 2002;
	public static final int OP_XML_PARSE              = 2003;

	/**
	 * Certificate codes run without gaps from 3001 to 3014, so every value in this bracket is a
	 * named operation.
	 */
	public static final int OP_CERT_BGN               = 3001;
	public static final int OP_CERT_END               = 3014;
	
	public static final int OP_CERT_ANLZ_CERT         = 3001;
	public static final int OP_CERT_DEBASE64          = 3002;
	public static final int OP_CERT_ENBASE64          = 3003;
	public static final int OP_CERT_GET_CSR           = 3004;
	public static final int OP_CERT_GET_CRL           = 3005;	
	public static final int OP_CERT_VERIFY_CERT       = 3006;
	public static final int OP_CERT_VERIFY_FROM_CRL   = 3007;
	public static final int OP_CERT_VERIFY_FROM_OCSP  = 3008;
	public static final int OP_CERT_VERIFY_FROM_RADB  = 3009;
	public static final int OP_CERT_VERIFY_SELF       = 3010;
	
	public static final int OP_CERT_ONLINE_REQ_CERT   = 3011;
	public static final int OP_CERT_ONLINE_REVK_CERT  = 3012;
	public static final int OP_CERT_GET_CERT_PUBLICKEY  = 3013;
	/**
	 * As the last certificate code, 3014 equals OP_CERT_END; a code added after it also needs
	 * OP_CERT_END raised, or range tests would exclude it.
	 */
	public static final int OP_CERT_ANLZ_CERT_PKCS7     = 3014;   
	
	/**
	 * The range starts at OP_CERTDB_SERL. OP_CERTDB_END equals OP_CERTDB_KEYLABEL_SERL.
	 */
	public static final int OP_CERTDB_BGN             = 4001;
	public static final int OP_CERTDB_END             = 4036;
	
	/**
	 * Store codes 4001 to 4036 are contiguous, and each value in the bracket is assigned exactly
	 * once.
	 */
	public static final int OP_CERTDB_SERL            = 4001;
	public static final int OP_CERTDB_SBJ_AND_USAGE   = 4002;
	public static final int OP_CERTDB_ALL_SELF_CERT   = 4003;
	public static final int OP_CERTDB_ALL_PRTN_CERT   = 4004;
	public static final int OP_CERTDB_SBJ_PRTN_CERT   = 4005;
	public static final int OP_CERTDB_ALL_CA_CERT     = 4006;
	public static final int OP_CERTDB_CERT_CHAIN      = 4007;
	public static final int OP_CERTDB_EXPIRED_CERT    = 4008;			
	public static final int OP_CERTDB_LOAD_SELF_CERT  = 4009;
	public static final int OP_CERTDB_LOAD_PRTN_CERT  = 4010;
	public static final int OP_CERTDB_LOAD_CA_CERT    = 4011;
    
	public static final int OP_CERTDB_UPDATE_STTS     = 4012;
	public static final int OP_CERTDB_UPDATE_CRL      = 4013; 
	
	public static final int OP_CERTDB_CRLURL          = 4014;
	public static final int OP_CERTDB_OCSPURL         = 4015;
	public static final int OP_CERTDB_SET_CRLURL      = 4016;
	public static final int OP_CERTDB_SET_OCSPURL     = 4017;
	public static final int OP_CERTDB_SET_DFLT_OCSP   = 4018; 

	public static final int OP_CERTDB_RMV_CERT_SERL   = 4019;
	public static final int OP_CERTDB_RMV_CERT_EXPR   = 4020;
	
	public static final int OP_CERTDB_SBJCN_PRTN      = 4021;
	public static final int OP_CERTDB_IMPORT_PKCS12   = 4022;
	public static final int OP_CERTDB_INSERT_ISEC_OPRT= 4023;	

	public static final int OP_CERTDB_OCSP_SIGNER_CERT= 4024;
	public static final int OP_CERTDB_OCSP_RESPONDER_CERT= 4025;
	public static final int OP_CERTDB_OCSP_RESPONDERCA_CERT= 4026;
	public static final int OP_CERTDB_SET_OCSP_SIGNER_CERT_ISSR_SERL = 4027;
	public static final int OP_CERTDB_SET_OCSP_RESPONDER_CERT_ISSR_SERL = 4028;
	public static final int OP_CERTDB_SET_OCSP_RESPONDERCA_CERT_ISSR_SERL = 4029;
    
    public static final int OP_CERTDB_CA_RENEW_STRING = 4030;
    public static final int OP_CERTDB_SET_CA_RENEW_STRING = 4031;

    public static final int OP_CERTDB_CRL_CERT        = 4032; 
    
    public static final int OP_CERTDB_LOAD_SELF_CERT_P7B = 4033;	
    public static final int OP_CERTDB_EXPORT_PKCS12   = 4034;	
    public static final int OP_CERTDB_IMPORT_ENC_CERT_P7B = 4035;
    /**
     * A code added after 4036 also needs OP_CERTDB_END raised to stay inside the group.
     */
    public static final int OP_CERTDB_KEYLABEL_SERL   = 4036;

	/**
	 * The key bracket 5001 to 5065 is wider than the named codes, which stop at 5061 and leave
	 * gaps, so a value inside it is not always a named operation; 5015 and 5063 are examples.
	 */
	public static final int OP_KEY_BGN                             = 5001;
	public static final int OP_KEY_END                             = 5065;
	
	public static final int OP_KEY_OPEN_SESSION                    = 5001;
	public static final int OP_KEY_CLOSE_SESSION                   = 5002;
	public static final int OP_KEY_GEN_RSA_KEYPAIR                 = 5003;
	public static final int OP_KEY_GET_RSA_PUBLICKEY               = 5004;
	public static final int OP_KEY_GEN_DES_KEY                     = 5005;
	public static final int OP_KEY_GEN_RANDOM                      = 5006;
	public static final int OP_KEY_LOAD_DESKEY                     = 5007;
	public static final int OP_KEY_GET_KEYLIST                     = 5008;
	public static final int OP_KEY_DELETE_KEY                      = 5009; 
	public static final int OP_KEY_WRAP_KEY                        = 5010;
	public static final int OP_KEY_UNWRAP_KEY                      = 5011;
	
	/**
	 * Numbering jumps from 5011 to 5021 here, so these codes form a separate run from the session
	 * and key-management codes above.
	 */
	public static final int OP_KEY_HASH                            = 5021;
	public static final int OP_KEY_ENCRYPT                         = 5022;
	public static final int OP_KEY_DECRYPT                         = 5023;
	public static final int OP_KEY_DATA_MAC                        = 5024;
	public static final int OP_KEY_GET_ENCRYPTEDKEY                = 5025;
	            	  
	public static final int OP_KEY_LOAD_ENCRYPTEDKEY               = 5026;
	public static final int OP_KEY_GEN_ENCRYPTEDKEY_WITH_RANDOM   = 5027;
	public static final int OP_KEY_LOAD_ENCRYPTEDKEY_WITH_RANDOM  = 5028;
	public static final int OP_KEY_GEN_PASSWORD                    = 5029;

	public static final int OP_KEY_IMPORT_PKCS12                   = 5030;
	public static final int OP_KEY_VERIFY                          = 5031;
    public static final int OP_KEY_GET_CSR                         = 5032;
	public static final int OP_KEY_VERIFY_CERT                     = 5033;
 
	public static final int OP_KEY_GEN_AB_CODE                     = 5034;
    public static final int OP_KEY_KEYDIVERSE                      = 5035;
 
	public static final int OP_KEY_ENCRYPT_BYRSA                   = 5036;
	public static final int OP_KEY_DECRYPT_BYRSA                   = 5037;
 
	public static final int OP_KEY_ENCRYPT_BYEXPLICTKEY            = 5038;
	public static final int OP_KEY_DECRYPT_BYEXPLICTKEY            = 5039;
	public static final int OP_KEY_MAC_BYEXPLICTKEY                = 5040;

	public static final int OP_KEY_KEYDIVERSE_ODD                  =5041;   

	public static final int OP_KEY_EXPORT_PKCS12                   = 5042;
	public static final int OP_KEY_IMPORT_ENCCERT_PRIVATEKEY       = 5043;

	public static final int OP_KEY_ENCRYPT_BYEXPLICTKEY_PKCS5      = 5044;
	public static final int OP_KEY_DECRYPT_BYEXPLICTKEY_PKCS5      = 5045;
	public static final int OP_KEY_CHECK_ACCESS_RIGHT              = 5046;	

	public static final int OP_KEY_RSA_SIGN                        = 5047;
	public static final int OP_KEY_RSA_VERIFY                      = 5048;

    /**
     * 5049 to 5052 and 5054 to 5057 have no constant; the _SOFTWARE codes take 5053 and 5058 to
     * 5061.
     */
    public static final int OP_KEY_GEN_RSA_KEYPAIR_SOFTWARE        = 5053;
    
    public static final int OP_KEY_GET_KEYLIST_SOFTWARE            = 5058;
    public static final int OP_KEY_DELETE_KEY_SOFTWARE             = 5059;
    public static final int OP_KEY_WRAP_KEY_SOFTWARE               = 5060;
    public static final int OP_KEY_UNWRAP_KEY_SOFTWARE             = 5061;
	

	/**
	 * The password group is the smallest, 6001 to 6002, with bounds equal to its two operations.
	 */
	public static final int OP_PSWD_BGN                         = 6001;
	public static final int OP_PSWD_END                         = 6002;
	public static final int OP_PSWD_ENCRYPT_PIN                 = 6001;
	public static final int OP_PSWD_ENCRYPT_PIN_SUIP            = 6002;
}
