package com.syrorex.isecurityachn;

import com.syrorex.isecurityachn.client.ClientConnection;
import com.syrorex.isecurityachn.client.ClientEnv;

/**
 * This is a function library for password server operations.
 */
public class PasswordServer
{
    /**
     * Translate an encrypted PIN through the security server and the key server.
     * 
     * @param randomBlock
     *            the random block to ensure that the Encrypted
     *            PIN output is different each encryption.
     * @param pubKeyValue
     *            RSA public key's values.
     * @param ppKeyId
     *            PP key id.
     * @param PINBlock
     *            buffer to receive the translated PIN block; its size must be
     *            a multiple of 8.
     * @throws ISecurityException
     *             Throw this exception while translate failed!
     */
    public void encryptPINTranslate( String randomBlock,
                                     RSAKeyValue pubKeyValue,
                                     String ppKeyId,
                                     byte[] PINBlock)
						                  							throws ISecurityException
    {
        //for PINBlock size check
        if(PINBlock.length % 8 !=0)
		        throw new ISecurityFormatException("PINBlock byte array size is not 8-multiple !");

        // Two-step translation. Security server 6001 turns the random block and public key into a
        // password and a PIN block. Key server 6001 then translates them under ppKeyId. A
        // zero-length PINBlock passes the size check.
        ClientConnection connSec = null;
        ClientConnection connKey = null;

        try
        {
            connSec = ClientEnv.getConnection("sec");

            System.out.println("Sec_Server connection OK");

  					connKey = ClientEnv.getConnection("key"); 	
  					
  					System.out.println("Key_Server connection OK");
  					
            //prepare Sec_Server arguments
            connSec.addBytes(randomBlock.getBytes());
            connSec.addBytes(pubKeyValue.getBytes());

            System.out.println("Sec_Server execute begin");

            //execute Sec_Server function PIN_EncryptPINTranslate_KeyPP
            connSec.execute(ISecurityAPI.OP_PSWD_ENCRYPT_PIN);

            System.out.println("Sec_Server execute OK");

    				//prepare Key_Server arguments
    				byte [] password = connSec.getBytes(1);
    				
    				System.out.println("password length = " + password.length);
    				
    				byte [] pinTemp = connSec.getBytes(2);
            
            System.out.println("PINBlock length = " + pinTemp.length);
    				            
    				// Argument order is key ID, password, PIN block, taken from reply slots 1 and
    				// 2 of the first call.
    				connKey.addBytes(ppKeyId.getBytes());
    				connKey.addBytes(password);
    				connKey.addBytes(pinTemp);
    				
    				System.out.println("Key_Server execute begin");
    				
            //execute Key_Server function  PIN_EncryptPINTranslate_KeyPP
            connKey.execute(ISecurityAPI.OP_PSWD_ENCRYPT_PIN);
            
            System.out.println("Key_Server execute OK");

						//get return values from parameters
    				byte [] pin = connKey.getBytes(1);
    								
            System.out.println("PINBlock length = " + pin.length);
            
    				// Copies exactly PINBlock.length bytes, so the key server reply must be at
    				// least that long, otherwise arraycopy throws IndexOutOfBoundsException.
    				System.arraycopy(pin, 0, PINBlock, 0, PINBlock.length);
        }
        finally
        {
            // Both connections are returned even if the second was never obtained.
            ClientEnv.returnConnection("sec", connSec);
            ClientEnv.returnConnection("key", connKey);
        }
    }
 
 
    /**
     * Translate Encypted PIN using Different PIN Encypting Keys.
     * 
     * @param randomBlock
     *            the random block to ensure that the Encrypted
     *            PIN output is different each encryption.
     * @param transaction
     *            name of interchange transition program.
     * @param keyId
     *            subkey name for interchange service.
     * @param PANData
     *            twelve digits of PAN data.
     * @param PINBlock1
     *            buffer to receive the first translated PIN block (at least 8 bytes).
     * @param PINBlock2
     *            buffer to receive the second translated PIN block (at least 8 bytes).
     * @throws ISecurityException
     *             Throw this exception if translate failed!
     */
    public void encryptPINTranslateSUIP( String randomBlock,
                                         String transaction,
                                         String keyId,
                                         String PANData,
                                         byte[] PINBlock1,
                                         byte[] PINBlock2)
					  																throws ISecurityException
    {
        // All input checks run before a connection is taken, so bad input never occupies one.
        if (transaction.length() < 1 || transaction.length() > 8)
			       throw new ISecurityFormatException("transaction string length is not between 1 to 8 !");

        if (keyId.length() < 1 || keyId.length() > 8)
		    		 throw new ISecurityFormatException("keyId string length is not between 1 to 8 !");
		    
        if (PANData.length() != 12)
			       throw new ISecurityFormatException("PANData string length is not 12 !");
		       
		    // Longer buffers are accepted; only their first 8 bytes are written.
		    if (PINBlock1.length < 8)
		    	   throw new ISecurityFormatException("PINBlock1 byte array size is not 8 !");
		    
		    if (PINBlock2.length < 8)
		    	   throw new ISecurityFormatException("PINBlock2 byte array size is not 8 !");

        ClientConnection conn = null;

        try
        {
            conn = ClientEnv.getConnection("key");

            //prepare Key_Sever arguments
            conn.addBytes(randomBlock.getBytes());
            conn.addBytes(transaction.getBytes());
            conn.addBytes(keyId.getBytes());
            conn.addBytes(PANData.getBytes());

            //execute PIN_EncryptPINTranslateSUIP
            conn.execute(ISecurityAPI.OP_PSWD_ENCRYPT_PIN_SUIP);
            
            //get return values from parameter
    				byte [] pin1 = conn.getBytes(1);
    				byte [] pin2 = conn.getBytes(2);
    				
    				// Each reply must hold at least 8 bytes for these copies.
    				System.arraycopy(pin1, 0, PINBlock1, 0, 8);
    				System.arraycopy(pin2, 0, PINBlock2, 0, 8);
        }
        finally
        {
            ClientEnv.returnConnection("key", conn);
        }
    }
}
