/*
 * Client-side key management. Each public operation borrows a pooled "key" connection from
 * ClientEnv, appends its arguments as byte parameters in a fixed order, runs one ISecurityAPI
 * operation code, reads results from index 1 upward, and returns the connection in a finally
 * block. When ClientEnv reports key backup active, operations that create, load or unwrap keys
 * also call KeyBackupSync, but only after the server call succeeds. In that same case, deletions
 * go to KeyBackupSync instead of the server. PKCS12 import and export, and encrypted-certificate
 * import, use both a "key" and a "cert" connection. Both import paths delete what the first server
 * stored when the second server's import fails.
 */
package com.syrorex.isecurityachn;

import com.syrorex.isecurityachn.client.ClientConnection;
import com.syrorex.isecurityachn.client.ClientEnv;

/**
 * 此 KeyMangProc 提供了密鑰管理的功能.
 * <p>
 */
public class KeyMangProc {
	/**
	 * Held between openSession and closeSession; closeSession sets both back to null.
	 */
	private String loginId = null;
	private String loginPassword = null;

	public KeyMangProc(String loginID, String loginPassword)
		throws ISecurityException {
		this.loginPassword = loginPassword;
	}

	/**
	 * Both credentials are stored before the connection is borrowed, so they stay set even if
	 * ClientEnv.getConnection throws. Any exception it throws reaches the caller here, at session
	 * opening.
	 */
	public void openSession(String loginId, String loginPassword)
		throws ISecurityException {
		this.loginId = loginId;
		this.loginPassword = loginPassword;
		ClientConnection conn = null;

		try {
			conn = ClientEnv.getConnection("key");
		} finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	public void closeSession() throws ISecurityException {
		loginId = null;
		loginPassword = null;
	}

	/**
	 * Rejects a null keyInfo first. It then checks keyLabel, then keyType, then keyUser (the last
	 * only when checkKeyUser is true); a field fails when it is null or has length zero. Only the
	 * first failing field is reported: a KeyInfo with an empty keyLabel and a null keyType gets
	 * the keyLabel message.
	 */
	private void checkKeyInfo(KeyInfo keyInfo, boolean checkKeyUser)
		throws ISecurityException {
		//检查KeyInfo重要的字段是否有值
		if (keyInfo == null) {
			throw new ISecurityParameterException("keyInfo can't be null");
		} else if (checkKeyUser) {
			if ((keyInfo.keyLabel == null) || (keyInfo.keyLabel.length() == 0)) {
				throw new ISecurityParameterException("keyLabel can't be null");
			} else if ((keyInfo.keyType == null) ||
				       (keyInfo.keyType.length() == 0)) {
				throw new ISecurityParameterException("keyType can't be null");
			} else if ((keyInfo.keyUser == null) ||
				       (keyInfo.keyUser.length() == 0)) {
				throw new ISecurityParameterException("keyUser can't be null");
			}
		} else {
			if ((keyInfo.keyLabel == null) || (keyInfo.keyLabel.length() == 0)) {
				throw new ISecurityParameterException("keyLabel can't be null");
			} else if ((keyInfo.keyType == null) ||
				       (keyInfo.keyType.length() == 0)) {
				throw new ISecurityParameterException("keyType can't be null");
			}
		}
	}

	/**
	 * 產生DES 金鑰(預設CanExport屬性為true)
	 */
	public void genDESKey(KeyInfo desKey) throws ISecurityException {
		// Delegates with extractable set to true.
		genDESKey(desKey, true);
	}

	/**
	 * 產生DES 金鑰（含可export屬性說明）
	 */
	public void genDESKey(KeyInfo desKey, boolean extractable)
		throws ISecurityException {
		//检查KeyInfo重要的字段是否有值
		ClientConnection conn = null;

		try {
			// Validation sits inside the try, so when it throws, the finally still calls
			// returnConnection with conn still null.
			checkKeyInfo(desKey, true);
			conn = ClientEnv.getConnection("key");
			// Parameter order is the serialized KeyInfo, then extractable as the text "true" or
			// "false" from String.valueOf.
			conn.clearParameters();
			conn.addBytes(desKey.getBytes());
			conn.addBytes(String.valueOf(extractable).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_GEN_DES_KEY);

			// Reached only when execute returns without throwing, so a failed generation is never
			// passed to the backup sync.
			if (ClientEnv.isKeyBackupActive()) {
				KeyBackupSync.genSecureKey(desKey);
			}
		} finally {
			System.out.println("Close Connection");
			ClientEnv.returnConnection("key", conn);
		}
	}

	/**
	 * 產生RSA 非對稱金鑰對
	 */
	public void genRSAKeyPair(KeyInfo privateKey, KeyInfo publicKey)
		throws ISecurityException {
		// Delegates with extractable set to true.
		genRSAKeyPair(privateKey, publicKey, true);
	}

	/**
	 * 產生RSA 非對稱金鑰對（含可export屬性說明）
	 */
	public void genRSAKeyPair(KeyInfo privateKey, KeyInfo publicKey,
		boolean extractable) throws ISecurityException {
		//检查KeyInfo重要的字段是否有值
		ClientConnection conn = null;

		try {
			// Both KeyInfo objects need label, type and user before a connection is taken;
			// parameters go private, public, then the extractable text.
			checkKeyInfo(privateKey, true);
			checkKeyInfo(publicKey, true);
			conn = ClientEnv.getConnection("key");
			conn.addBytes(privateKey.getBytes());
			conn.addBytes(publicKey.getBytes());
			conn.addBytes(String.valueOf(extractable).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_GEN_RSA_KEYPAIR);

			if (ClientEnv.isKeyBackupActive()) {
				// Only the private KeyInfo is handed to the backup sync.
				KeyBackupSync.genRSAKey(privateKey);
			}
		} finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	/**
	 * 以公鑰KeyInfo來取得公鑰值
	 */
	public RSAKeyValue getRSAPublicKey(KeyInfo publickey)
		throws ISecurityException {
		ClientConnection conn = null;

		try {
			conn = ClientEnv.getConnection("key");
			conn.addBytes(publickey.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_GET_RSA_PUBLICKEY);

			// No checkKeyInfo is done here. importPKCS12 relies on this result, treating a null
			// modulus in the returned RSAKeyValue as meaning no public key exists under that
			// label.
			return new RSAKeyValue(conn.getBytes(1));
		} finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	/**
	 * 產生bitLength 長度的任意內容(以byte 為單位回傳).
	 */
	public byte[] genRandom(int bitLength) throws ISecurityException {
		ClientConnection conn = null;

		try {
			conn = ClientEnv.getConnection("key");
			// bitLength is sent as decimal text, for example 128 becomes the bytes of "128". No
			// bit-to-byte conversion happens here; the returned array is whatever result 1 holds.
			conn.addBytes(Integer.toString(bitLength).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_GEN_RANDOM);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	/**
	 * 匯入DES key
	 */
	public void loadDESKey(KeyInfo desKeyInfo, DESKeyValue desKeyValue)
		throws ISecurityException {
		// Validation runs before the try, so bad input throws without borrowing a connection.
		checkKeyInfo(desKeyInfo, true);

		ClientConnection conn = null;

		try {
			conn = ClientEnv.getConnection("key");
			conn.addBytes(desKeyInfo.getBytes());
			conn.addBytes(desKeyValue.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_LOAD_DESKEY);

			if (ClientEnv.isKeyBackupActive()) {
				KeyBackupSync.loadSecureKey(desKeyInfo, desKeyValue);
			}
		} finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	public KeyInfo[] getKeyList(String keyType, String algorithm)
		throws ISecurityException {
		ClientConnection conn = null;

		try {
			conn = ClientEnv.getConnection("key");
			// keyType and algorithm are not checked; a null one throws NullPointerException from
			// getBytes inside the try.
			conn.addBytes(keyType.getBytes());
			conn.addBytes(algorithm.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_GET_KEYLIST);

			// Results are 1-based: with three results, getBytes(1) to getBytes(3) fill keyInfo[0]
			// to keyInfo[2]. Zero results give an empty array rather than null, unlike
			// getSoftwareKeyList.
			KeyInfo[] keyInfo = new KeyInfo[conn.getResultCount()];

			for (int i = 0; i < conn.getResultCount(); i++) {
				KeyInfo keyRec = new KeyInfo(conn.getBytes(i + 1));
				keyInfo[i] = keyRec;
			}

			return keyInfo;
		} finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	/****************
	 *              删除私钥KeyInfo
	 * @param keyInfo KeyInfo
	 * @throws ISecurityException
	 *****************/
	public void deleteKey(KeyInfo keyInfo) throws ISecurityException {
		// With backup active the deletion is handed wholly to KeyBackupSync, and this method sends
		// nothing to the key server itself.
		if (ClientEnv.isKeyBackupActive()) {
			KeyBackupSync.deleteKey(keyInfo);
		} else {
			deleteFromKeyServer(keyInfo);
		}
	}

	/**
	 * Package-private, so other classes in this package can delete on the key server without
	 * passing the backup check.
	 */
	void deleteFromKeyServer(KeyInfo keyInfo) throws ISecurityException {
		ClientConnection conn = null;

		try {
			conn = ClientEnv.getConnection("key");
			conn.addBytes(keyInfo.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_DELETE_KEY);
		} finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	public byte[] wrapKey(KeyInfo wrapingKeyInfo, KeyInfo wrapedKeyInfo)
		throws ISecurityException {
		ClientConnection conn = null;

		try {
			conn = ClientEnv.getConnection("key");
			// No validation here; the wrapping KeyInfo goes first, the wrapped one second, and
			// result 1 is the wrapped value in the form unWrapKey accepts as wrapedValue.
			conn.addBytes(wrapingKeyInfo.getBytes());
			conn.addBytes(wrapedKeyInfo.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_WRAP_KEY);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	public void unWrapKey(KeyInfo wrapingKeyInfo, KeyInfo wrapedKeyInfo,
		byte[] wrapedValue)
		throws ISecurityException {
		// The wrapping key needs only label and type, while the key created by unwrapping also
		// needs keyUser.
		checkKeyInfo(wrapingKeyInfo, false);
		checkKeyInfo(wrapedKeyInfo, true);

		ClientConnection conn = null;

		try {
			conn = ClientEnv.getConnection("key");
			conn.addBytes(wrapingKeyInfo.getBytes());
			conn.addBytes(wrapedKeyInfo.getBytes());
			conn.addBytes(wrapedValue);
			conn.execute(ISecurityAPI.OP_KEY_UNWRAP_KEY);

			if (ClientEnv.isKeyBackupActive()) {
				KeyBackupSync.unwrapKey(wrapingKeyInfo, wrapedKeyInfo,
					wrapedValue);
			}
		} finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	/**
	 * 將 PKCS12 檔案匯入成為一有效公開金鑰
	 * @throws ISecurityException
	 */
	public void importPKCS12(String password, String pkcs12file,
		String keyLable) throws ISecurityException {
		ClientConnection connKeyServer = null;
		ClientConnection connCertServer = null;

		try {
			// Both connections are taken before any work; if the "cert" request throws, the
			// finally still returns both references, the cert one being null.
			connKeyServer = ClientEnv.getConnection("key");
			connCertServer = ClientEnv.getConnection("cert");

			// Existence probe: asks for the public RSA key of length 1024 under the requested
			// label before importing anything.
			KeyInfo publicKeyInfo = new KeyInfo();
			publicKeyInfo.keyType = "Public";
			publicKeyInfo.algorithm = "RSA";
			publicKeyInfo.keyLength = 1024;
			publicKeyInfo.keyLabel = keyLable;
			connKeyServer.addBytes(publicKeyInfo.getBytes());
			connKeyServer.execute(ISecurityAPI.OP_KEY_GET_RSA_PUBLICKEY);
			RSAKeyValue publickey = new RSAKeyValue(connKeyServer.getBytes(1));

			// 如果該label 公開金鑰已經存在, 則回應不可以再匯入一次的錯誤訊息.
			if (publickey.modulus != null) {
				throw new ISecurityKeyExistException(
					"importPKCS12 Key has been exist !!");
			}

			// Removes the probe's KeyInfo so the import call carries only password, file path and
			// label, in that order.
			connKeyServer.clearParameters();
			connKeyServer.addBytes(password.getBytes());
			connKeyServer.addFilePath(pkcs12file);
			connKeyServer.addBytes(keyLable.getBytes());
			System.out.println("KEY IMPORT 1");
			connKeyServer.execute(ISecurityAPI.OP_KEY_IMPORT_PKCS12);
			System.out.println("KEY IMPORT 2");

			// The cert-server import has its own catch. On any Exception, the private RSA key just
			// imported under keyLable is deleted from the key server. The cause is then rethrown
			// as ISecurityException carrying e.toString().
			try {
				connCertServer.addBytes(password.getBytes());
				connCertServer.addFilePath(pkcs12file);
				connCertServer.addBytes(keyLable.getBytes());
				connCertServer.execute(ISecurityAPI.OP_CERTDB_IMPORT_PKCS12);
			} catch (Exception e) {
				connKeyServer.clearParameters();

				KeyInfo ki = new KeyInfo();
				ki.keyType = "Private";
				ki.algorithm = "RSA";
				ki.keyLabel = keyLable;

				connKeyServer.addBytes(ki.getBytes());
				connKeyServer.execute(ISecurityAPI.OP_KEY_DELETE_KEY);

				throw new ISecurityException(e.toString());
			}
		} finally {
			ClientEnv.returnConnection("cert", connCertServer);
			ClientEnv.returnConnection("key", connKeyServer);
		}
	}

	/**
	 * 將私鑰以PKCS12 格式(byte repesentation)匯出
	 * @throws ISecurityException
	 */
	public byte[] exportPKCS12(X500NameStruct certIssuer,
		String cerSerialNumber, String keyLabel, String password)
		throws ISecurityException {
		byte[] cert;
		byte[] expPKCS12;

		if (certIssuer == null) {
			throw new ISecurityDataNotFoundException("issuer Name not set !");
		}

		// The issuer is rejected only when all four of countryName, organizationName,
		// organizationUnitName and commonName are null; one set field is enough to pass.
		if (((certIssuer.countryName == null) &&
			    (certIssuer.organizationName == null)) &&
			    (certIssuer.organizationUnitName == null) &&
			    (certIssuer.commonName == null)) {
			throw new ISecurityDataNotFoundException("issuer Name not set !");
		} else if (cerSerialNumber == null) {
			throw new ISecurityDataNotFoundException(
				"certificate serial number not set !");
		}

		ClientConnection connKeyServer = null;
		ClientConnection connCertServer = null;

		try {
			connKeyServer = ClientEnv.getConnection("key");
			connCertServer = ClientEnv.getConnection("cert");
			connCertServer.addBytes(certIssuer.getBytes());
			connCertServer.addBytes(cerSerialNumber.getBytes());
			// Result 1 is the certificate found by issuer and serial, as Base64 text that is
			// decoded to binary for the final call.
			connCertServer.execute(ISecurityAPI.OP_CERTDB_SERL);

			String certCntx = new String(connCertServer.getBytes(1));
			// Clears the cert connection so the later export call starts with only its own three
			// parameters.
			connCertServer.clearParameters();
			cert = Base64.decode(certCntx);

			connKeyServer.addBytes(keyLabel.getBytes());
			System.out.println("OP_KEY_EXPORT_PKCS12 1");
			connKeyServer.execute(ISecurityAPI.OP_KEY_EXPORT_PKCS12);
			System.out.println("OP_KEY_EXPORT_PKCS12 2");

			// Key material exported under keyLabel becomes the first parameter of the cert
			// server's PKCS12 build, followed by the certificate bytes and the password.
			byte[] keydata = connKeyServer.getBytes(1);

			connCertServer.addBytes(keydata);
			connCertServer.addBytes(cert);
			connCertServer.addBytes(password.getBytes());
			connCertServer.execute(ISecurityAPI.OP_CERTDB_EXPORT_PKCS12);
			expPKCS12 = connCertServer.getBytes(1);
		} finally {
			ClientEnv.returnConnection("cert", connCertServer);
			ClientEnv.returnConnection("key", connKeyServer);
		}

		return expPKCS12;
	}

	public void importEncCertPrivateKey(String keyData, String certificate,
		String privateKeylabel) throws ISecurityException {
		String cert = null;

		if (certificate == null) {
			throw new ISecurityDataNotFoundException(
				"certificate content not set !");
		}

		ClientConnection connKeyServer = null;
		ClientConnection connCertServer = null;

		try {
			connKeyServer = ClientEnv.getConnection("key");
			connCertServer = ClientEnv.getConnection("cert");
			// The certificate goes to the cert server first. Its result 1, read as text and later
			// Base64-decoded on failure, is what the key server receives alongside keyData.
			connCertServer.addBytes(certificate.getBytes());
			connCertServer.addBytes(privateKeylabel.getBytes());
			connCertServer.execute(ISecurityAPI.OP_CERTDB_IMPORT_ENC_CERT_P7B);
			cert = new String(connCertServer.getBytes(1));

			if (cert == null) {
				throw new ISecurityOperationException("\u52a0\u5bc6\u6191\u8b49\u532f\u5165\u5931\u6557\uff01");
			} else {
				try {
					connKeyServer.addBytes(keyData.getBytes());
					connKeyServer.addBytes(cert.getBytes());
					connKeyServer.addBytes(privateKeylabel.getBytes());
					connKeyServer.execute(ISecurityAPI.OP_KEY_IMPORT_ENCCERT_PRIVATEKEY);
				} catch (Exception ex) {
					CertInfo certinfo = new CertInfo(Base64.decode(cert));
					X500NameStruct x500 = new X500NameStruct();
					String SerialNO = certinfo.getSerialNumber();
					x500.putX500NameString(certinfo.getIssuerName()
											  .getX500NameString());

					CertificateDBProc certProc = new CertificateDBProc();
					certProc.removeCertificateBySerial(x500, SerialNO);
					throw new ISecurityException(ex.toString());
				}
			}
		} finally {
			ClientEnv.returnConnection("cert", connCertServer);
			ClientEnv.returnConnection("key", connKeyServer);
		}
	}

	public KeyInfo[] getSoftwareKeyList() throws ISecurityException {
		ClientConnection conn = null;
		KeyInfo[] keyInfo = null;

		try {
			conn = ClientEnv.getConnection("key");
			conn.execute(ISecurityAPI.OP_KEY_GET_KEYLIST_SOFTWARE);

			// Returns null, not an empty array, when there are no results; the loop then runs zero
			// times.
			if (conn.getResultCount() > 0) {
				keyInfo = new KeyInfo[conn.getResultCount()];
			}

			for (int i = 0; i < conn.getResultCount(); i++) {
				keyInfo[i] = new KeyInfo(conn.getBytes(i + 1));
			}
		} finally {
			ClientEnv.returnConnection("key", conn);
		}

		return keyInfo;
	}

	public void genSoftwareRSAKeyPair(KeyInfo privateKey, KeyInfo publicKey)
		throws ISecurityException {
		ClientConnection conn = null;

		try {
			// Unlike genRSAKeyPair there is no checkKeyInfo and no extractable parameter; only the
			// private KeyInfo is handed to backup.
			conn = ClientEnv.getConnection("key");
			conn.addBytes(privateKey.getBytes());
			conn.addBytes(publicKey.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_GEN_RSA_KEYPAIR_SOFTWARE);

			if (ClientEnv.isKeyBackupActive()) {
				KeyBackupSync.genSoftwareRSAKey(privateKey);
			}
		} finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	public byte[] wrapSoftwareRSAKeyByExplicKey(byte[] key, String algorithm,
		KeyInfo wrapedKeyInfo)
		throws ISecurityException {
		ClientConnection conn = null;

		try {
			// The explicit key is XOR-encoded before a connection is borrowed, and only the
			// encoded bytes are sent, followed by algorithm and the KeyInfo of the key to wrap.
			byte[] encodedKey = genEncodedSortwareWrappingKey(key);

			conn = ClientEnv.getConnection("key");
			conn.addBytes(encodedKey);
			conn.addBytes(algorithm.getBytes());
			conn.addBytes(wrapedKeyInfo.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_WRAP_KEY_SOFTWARE);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	public void unWrapSoftwareKey(byte[] wrapingKey, String algorithm,
		String keyLabel, byte[] wrapedValue)
		throws ISecurityException {
		ClientConnection conn = null;

		try {
			// Uses the same encoding as the wrap call, but backup receives the original
			// wrapingKey, not encodedKey.
			byte[] encodedKey = genEncodedSortwareWrappingKey(wrapingKey);

			conn = ClientEnv.getConnection("key");
			conn.addBytes(encodedKey);
			conn.addBytes(algorithm.getBytes());
			conn.addBytes(keyLabel.getBytes());
			conn.addBytes(wrapedValue);
			conn.execute(ISecurityAPI.OP_KEY_UNWRAP_KEY_SOFTWARE);

			if (ClientEnv.isKeyBackupActive()) {
				KeyBackupSync.unwrapSoftwareRSAKey(wrapingKey, algorithm,
					keyLabel, wrapedValue);
			}
		} finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	public void deleteSoftwareKey(KeyInfo keyInfo) throws ISecurityException {
		// Same split as deleteKey: with backup active, KeyBackupSync handles the deletion instead
		// of the server.
		if (ClientEnv.isKeyBackupActive()) {
			KeyBackupSync.deleteSoftwareKey(keyInfo);
		} else {
			deleteSoftwareKeyFromServer(keyInfo);
		}
	}

	void deleteSoftwareKeyFromServer(KeyInfo keyInfo)
		throws ISecurityException {
		ClientConnection conn = null;

		try {
			conn = ClientEnv.getConnection("key");
			conn.addBytes(keyInfo.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_DELETE_KEY_SOFTWARE);
		} finally {
			ClientEnv.returnConnection("key", conn);
		}
	}

	/**
	 * Computed once at class load by SecurityUtil.hex2Bin over a constant string, and shared by
	 * every encoding call.
	 */
	private final static byte[] SW_ROOT_KEY = SecurityUtil.hex2Bin("SW_ROOT_KEY_HEX_PLACEHOLDER".getBytes());

	// 以 SW_ROOT_KEY 逐位元組 XOR 編碼包裝金鑰, 金鑰較 SW_ROOT_KEY 長時循環使用
	static byte[] genEncodedSortwareWrappingKey(byte[] orgKey) {
		// The output has the input's length. A 5-byte key against a 3-byte SW_ROOT_KEY uses root
		// bytes 0, 1, 2, 0, 1. Encoding the result again with the same root key restores the
		// input, since XOR undoes itself.
		byte[] encode = new byte[orgKey.length];

		for (int i = 0; i < orgKey.length; i++) {
			encode[i] = (byte) (orgKey[i] ^ SW_ROOT_KEY[i % SW_ROOT_KEY.length]);
		}

		return encode;
	}
        
        /**  
        * OP_KEY_CHECK_ACCESS_RIGHT = 5046;//檢查User是否有權限使用該Key
        * @param String algorithm,String keyLabel,String userName
        * @return boolean AccessRight
        * @throws ISecurityException
        */
        public boolean checkKeyAccessRight(String algorithm,String keyLabel,String userName) throws ISecurityException {
         boolean bAccessRight=false;
         ClientConnection conn=null;
	     try {
	     	    conn = ClientEnv.getConnection("key");
	     		conn.addBytes(algorithm.getBytes());
		        conn.addBytes(keyLabel.getBytes());
		        conn.addBytes(userName.getBytes());
	     		conn.execute(ISecurityAPI.OP_KEY_CHECK_ACCESS_RIGHT);
	     		String sAccessRight=new String(conn.getBytes(1));
	     		// Boolean.valueOf yields true only for "true" in any letter case, so any other
	     		// reply gives false.
	     		bAccessRight=Boolean.valueOf(sAccessRight).booleanValue();
            return bAccessRight;
	     } 
	     finally 
	     {
	     	// Here the connection is returned only when one was actually obtained.
	     	if(conn!=null)
	    	ClientEnv.returnConnection("key", conn);
	     }
     }          
}
