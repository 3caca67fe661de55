/*
 * Decrypts PKCS#7 enveloped data by sending the Base64-decoded envelope and encryption certificate
 * to the "sec" server, then returning its first result as text.
 */
package com.syrorex.isecurityachn;

import com.syrorex.isecurityachn.client.ClientConnection;
import com.syrorex.isecurityachn.client.ClientEnv;

/**
 * 此 PKCS7EnvelopedProc 提供了PKCS#7 封包資料的應用功能.
 * <p>
 */
public class PKCS7EnvelopedProc {
	/**
	 * 解密PKCS#7 的封包資料.
	 */
	public String decodeEnvelopedData(String envelopedData, String encryptCert)
		throws ISecurityException {
		String dataContent = null;
		ClientConnection connSecServer = null;

		try {
			connSecServer = ClientEnv.getConnection("sec");
			connSecServer.addBytes(Base64.decode(envelopedData));
			connSecServer.addBytes(Base64.decode(encryptCert));
			connSecServer.execute(ISecurityAPI.OP_PKCS7_DecodeEnvelopedData);
			// new String(byte[]) decodes the result with the platform default charset.
			dataContent = new String(connSecServer.getBytes(1));
		} finally {
			ClientEnv.returnConnection("sec", connSecServer);
		}

		return dataContent;
	}
}
