/*
 * Copies key creation, loading and deletion to every configured key-backup server, and undoes
 * partial work on failure. The generate methods wrap a key through KeyMangProc, then ask each
 * backup server in turn to unwrap and store it; the load methods send key data to each server
 * directly. Each loop counts the servers that succeeded. On the first failure it deletes the key
 * from those servers and from the key server, then rethrows.
 */
package com.syrorex.isecurityachn;

import com.syrorex.isecurityachn.client.ClientConnection;
import com.syrorex.isecurityachn.client.ClientEnv;

class KeyBackupSync
{
	/**
	 * Hardware wrapping key descriptor, filled from ClientEnv once at class load and shared by
	 * both generate methods.
	 */
	private static KeyInfo wrappingKeyInfo = null;

	static byte[] SW_WRAPPING_KEY = null;
	static String SW_WRAPPING_KEY_ALGORITHM = null;


	static
	{
		wrappingKeyInfo = new KeyInfo();

		wrappingKeyInfo.keyLabel = ClientEnv.getKeyBackupWrappingKeyLabel();
		wrappingKeyInfo.algorithm = ClientEnv.getKeyBackupWrappingAlgorithm();
		wrappingKeyInfo.keyType = "Secure";

		// 24 random bytes made once per class load and kept only in memory; genSoftwareRSAKey
		// wraps and unwraps within one call, so the key need not outlive the process.
		SW_WRAPPING_KEY = new byte[24];
		new java.security.SecureRandom().nextBytes(SW_WRAPPING_KEY);
		SW_WRAPPING_KEY_ALGORITHM = "DES3";
	}


	/**
	 * Wraps desKey under the shared wrapping key, then has every backup server unwrap it;
	 * unwrapKey undoes partial work on failure.
	 */
	public static void genSecureKey(KeyInfo desKey)
	throws ISecurityException
	{
		KeyMangProc keyMang = new KeyMangProc("", "");

		byte[] wrappedKey = keyMang.wrapKey(wrappingKeyInfo, desKey);
		unwrapKey(wrappingKeyInfo, desKey, wrappedKey);
	}
	
	public static void genRSAKey(KeyInfo privateKey)
		throws ISecurityException
		{
			KeyMangProc keyMang = new KeyMangProc("", "");
	
			byte[] wrappedKey = keyMang.wrapKey(wrappingKeyInfo, privateKey);
			unwrapKey(wrappingKeyInfo, privateKey, wrappedKey);
		}


	/**
	 * Sends wrapping key info, wrapped key info and wrapped value to each backup server in order.
	 * proced counts finished servers: with three servers and index 2 failing, proced is 2, so
	 * servers 0 and 1 plus the key server get a delete. Zero servers means no work and no error.
	 */
	public static void unwrapKey(KeyInfo wrapingKeyInfo, KeyInfo wrapedKeyInfo, byte[] wrapedValue)
	throws ISecurityException
	{
		int proced = 0;

		for ( int i = 0; i < ClientEnv.getKeyBackupServerSize(); i++ )
		{
			ClientConnection conn = null;

			try
			{
				conn = ClientEnv.getKeyBackupConnection(i);

				conn.addBytes(wrapingKeyInfo.getBytes());
				conn.addBytes(wrapedKeyInfo.getBytes());
				conn.addBytes(wrapedValue);

				conn.execute(ISecurityAPI.OP_KEY_UNWRAP_KEY);

				proced = i + 1;
			}
			catch ( ISecurityException ex )
			{
				// Rollback uses the lenient overload, so delete failures are swallowed and the
				// caller sees the original error.
				deleteKey(wrapedKeyInfo, proced);
				throw ex;
			}
			catch ( Exception ex )
			{
				deleteKey(wrapedKeyInfo, proced);
				// Other exceptions become ISecurityException with only the message, losing the
				// original type and stack.
				throw new ISecurityException(ex.getMessage());
			}
			finally
			{
				// Runs on every path, including when fetching the connection failed and conn is
				// still null.
				ClientEnv.returnKeyBackupConnection(i, conn);
			}
		}
	}


	/**
	 * Loads a plain DES key value onto every backup server, rolling back like unwrapKey.
	 */
	public static void loadSecureKey(KeyInfo desKeyInfo, DESKeyValue desKeyValue)
	throws ISecurityException
	{
		int proced = 0;

		for ( int i = 0; i < ClientEnv.getKeyBackupServerSize(); i++ )
		{
			ClientConnection conn = null;

			try
			{
				conn = ClientEnv.getKeyBackupConnection(i);

				conn.addBytes(desKeyInfo.getBytes());
				conn.addBytes(desKeyValue.getBytes());

				conn.execute(ISecurityAPI.OP_KEY_LOAD_DESKEY);

				proced = i + 1;
			}
			catch ( ISecurityException ex )
			{
				deleteKey(desKeyInfo, proced);
				throw ex;
			}
			catch ( Exception ex )
			{
				deleteKey(desKeyInfo, proced);
				throw new ISecurityException(ex.getMessage());
			}
			finally
			{
				ClientEnv.returnKeyBackupConnection(i, conn);
			}
		}
	}


	/**
	 * Loads a key encrypted under encryptKeyIno onto every backup server, with the same rollback.
	 */
	public static void loadEncryptedKey(KeyInfo keyInfo, KeyInfo encryptKeyIno, byte[] encryptedKeyValue)
	throws ISecurityException
	{
		int proced = 0;

		for ( int i = 0; i < ClientEnv.getKeyBackupServerSize(); i++ )
		{
			ClientConnection conn = null;

			try
			{
				conn = ClientEnv.getKeyBackupConnection(i);

				conn.addBytes(keyInfo.getBytes());
				conn.addBytes(encryptKeyIno.getBytes());
				conn.addBytes(encryptedKeyValue);

				conn.execute(ISecurityAPI.OP_KEY_LOAD_ENCRYPTEDKEY);

				proced = i + 1;
			}
			catch ( ISecurityException ex )
			{
				deleteKey(keyInfo, proced);
				throw ex;
			}
			catch ( Exception ex )
			{
				deleteKey(keyInfo, proced);
				throw new ISecurityException(ex.getMessage());
			}
			finally
			{
				ClientEnv.returnKeyBackupConnection(i, conn);
			}
		}
	}


	/**
	 * Deletes from the first procSize backup servers, then from the key server. The flags pick
	 * which side's ISecurityException is rethrown; a rethrown backup error skips the key-server
	 * delete. Other exception types pass through uncaught.
	 */
	private static void deleteKey(KeyInfo keyInfo, int procSize, boolean throwKeyPrErr, boolean throwKeyBkErr)
	throws ISecurityException
	{
		for ( int i = 0; i < procSize; i++ )
		{
			ClientConnection conn = null;

			try
			{
				conn = ClientEnv.getKeyBackupConnection(i);

				conn.addBytes(keyInfo.getBytes());
				conn.execute(ISecurityAPI.OP_KEY_DELETE_KEY);
			}
			catch ( ISecurityException ex )
			{
				if ( throwKeyBkErr )
				{
					throw ex;
				}
			}
			finally
			{
				ClientEnv.returnKeyBackupConnection(i, conn);
			}
		}

		try
		{
			KeyMangProc keyMang = new KeyMangProc("", "");
			keyMang.deleteFromKeyServer(keyInfo);
		}
		catch ( ISecurityException ex )
		{
			if ( throwKeyPrErr )
			{
				throw ex;
			}
		}
	}


	private static void deleteKey(KeyInfo keyInfo, int procSize)
	throws ISecurityException
	{
		deleteKey(keyInfo, procSize, false, false);
	}


	private static void deleteKey(KeyInfo keyInfo, boolean throwKeyPrErr, boolean throwKeyBkErr)
	throws ISecurityException
	{
		deleteKey(keyInfo, ClientEnv.getKeyBackupServerSize(), throwKeyPrErr, throwKeyBkErr);
	}


	/**
	 * Covers all backup servers, ignoring their errors, but lets a key-server delete failure
	 * propagate.
	 */
	public static void deleteKey(KeyInfo keyInfo)
	throws ISecurityException
	{
		deleteKey(keyInfo, ClientEnv.getKeyBackupServerSize(), true, false);
	}


	/**
	 * Same flow as genSecureKey, but wraps under the in-memory software key and unwraps by label.
	 */
	public static void genSoftwareRSAKey(KeyInfo privateKey)
	throws ISecurityException
	{
		KeyMangProc keyMang = new KeyMangProc("", "");

		byte[] wrappedKey = keyMang.wrapSoftwareRSAKeyByExplicKey(SW_WRAPPING_KEY, SW_WRAPPING_KEY_ALGORITHM, privateKey);
		unwrapSoftwareRSAKey(SW_WRAPPING_KEY, SW_WRAPPING_KEY_ALGORITHM, privateKey.keyLabel, wrappedKey);
	}


	public static void unwrapSoftwareRSAKey(byte[] wrapingKey, 
			                                String algorithm, String keyLabel, byte[] wrapedValue)
	throws ISecurityException
	{
		int proced = 0;

		for ( int i = 0; i < ClientEnv.getKeyBackupServerSize(); i++ )
		{
			byte[] encodedKey = KeyMangProc.genEncodedSortwareWrappingKey(wrapingKey);

			ClientConnection conn = null;

			try
			{
				conn = ClientEnv.getKeyBackupConnection(i);

				conn.addBytes(encodedKey);
				conn.addBytes(algorithm.getBytes());
				conn.addBytes(keyLabel.getBytes());
				conn.addBytes(wrapedValue);

				conn.execute(ISecurityAPI.OP_KEY_UNWRAP_KEY_SOFTWARE);

				proced = i + 1;
			}
			catch ( ISecurityException ex )
			{
				deleteSoftwareKey(keyLabel, proced);
				throw ex;
			}
			catch ( Exception ex )
			{
				deleteSoftwareKey(keyLabel, proced);
				throw new ISecurityException(ex.getMessage());
			}
			finally
			{
				ClientEnv.returnKeyBackupConnection(i, conn);
			}
		}
	}


	/**
	 * Deletes the label's RSA Private then Public entries on the first procSize servers; each
	 * attempt swallows every exception, so the Public delete runs even if the Private one fails.
	 */
	private static void deleteSoftwareKey(String keyLabel, int procSize)
	throws ISecurityException
	{
		KeyInfo keyInfo = new KeyInfo();
		keyInfo.keyLabel = keyLabel;
		keyInfo.algorithm = "RSA";

		try
		{
			keyInfo.keyType = "Private";
			deleteSoftwareKey(keyInfo, procSize, false, false);
		}
		catch ( Exception ex )
		{			
		}

		try
		{
			keyInfo.keyType = "Public";
			deleteSoftwareKey(keyInfo, procSize, false, false);
		}
		catch ( Exception ex )
		{			
		}
	}


	/**
	 * Counterpart of the flag-driven deleteKey, using the software delete operations on the
	 * backups and the key server.
	 */
	private static void deleteSoftwareKey(KeyInfo keyInfo, int procSize, boolean throwKeyPrErr, boolean throwKeyBkErr)
	throws ISecurityException
	{
		for ( int i = 0; i < procSize; i++ )
		{
			ClientConnection conn = null;

			try
			{
				conn = ClientEnv.getKeyBackupConnection(i);

				conn.addBytes(keyInfo.getBytes());
				conn.execute(ISecurityAPI.OP_KEY_DELETE_KEY_SOFTWARE);
			}
			catch ( ISecurityException ex )
			{
				if ( throwKeyBkErr )
				{
					throw ex;
				}
			}
			finally
			{
				ClientEnv.returnKeyBackupConnection(i, conn);
			}
		}

		try
		{
			KeyMangProc keyMang = new KeyMangProc("", "");
			keyMang.deleteSoftwareKeyFromServer(keyInfo);
		}
		catch ( ISecurityException ex )
		{
			if ( throwKeyPrErr )
			{
				throw ex;
			}
		}
	}


	public static void deleteSoftwareKey(KeyInfo keyInfo)
	throws ISecurityException
	{
		deleteSoftwareKey(keyInfo, ClientEnv.getKeyBackupServerSize(), true, false);
	}
}
