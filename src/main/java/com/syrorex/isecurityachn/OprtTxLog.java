/*
 * Records a signing-operation trail on the "cert" server. The public write overloads decode a
 * Base64 signature and build a TxLogThread. That thread either sends the record synchronously and
 * propagates failure, or starts itself in the background, where failures are only printed. Each
 * record is a timestamp, signed data, signer certificate, signature, a status code and two
 * optional strings.
 */
package com.syrorex.isecurityachn;

import com.syrorex.isecurityachn.client.ClientConnection;
import com.syrorex.isecurityachn.client.ClientEnv;

class OprtTxLog {
	/**
	 * One instance shared by every TxLogThread, producing millisecond-precision local timestamps.
	 */
	private final static java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss.SSS");

	/**
	 * 客戶端去記錄交易軌跡.
	 * 
	 * @param signedData
	 *            欲簽署的訊息
	 * @param signerCert
	 *            簽署者憑證
	 * @param signValueB64
	 *            簽署值(以base64表示)
	 * @param procStts
	 *            執行結果(true:成功 false:失敗)
	 * @param oprtType
	 *            可任選
	 * @param transId
	 *            可任選
	 */
	public static void write(byte[] signedData, String signerCert,
			String signValueB64, boolean procStts, String oprtType,
			String transId) throws ISecurityException {
		// Defaults throwErr to false, so the caller does not wait for the server call and sees no
		// server error.
		write(signedData, signerCert, Base64
				.decode(signValueB64), procStts, oprtType, transId, false);
	}

	public static void write(byte[] signedData, String signerCert,
			String signValueB64, boolean procStts, String oprtType,
			String transId, boolean throwErr) throws ISecurityException {
		write(signedData, signerCert, Base64
				.decode(signValueB64), procStts, oprtType, transId, throwErr);
	}

	/**
	 * 客戶端去記錄交易軌跡.
	 * 
	 * @param signedData
	 *            欲簽署的訊息
	 * @param signerCert
	 *            簽署者憑證
	 * @param signValue
	 *            簽署值
	 * @param procStts
	 *            執行結果(true:成功 false:失敗)
	 * @param oprtType
	 *            可任選
	 * @param transId
	 *            可任選
	 */

	private static void write(byte[] signedData, String signerCert,
			byte[] signValue, boolean procStts, String oprtType,
			String transId, boolean throwErr) throws ISecurityException {
		// A fresh thread object per record, so start() is never called twice on one instance.
		new TxLogThread(signedData, signerCert, signValue, procStts, oprtType,
				transId).write(throwErr);
	}

	static class TxLogThread extends Thread {
		byte[] signedData;
		String signerCert;
		byte[] signValue;
		boolean procStts;
		String oprtType;
		String transId;

		TxLogThread(byte[] signedData, String signerCert, byte[] signValue,
				boolean procStts, String oprtType, String transId) {
			this.signedData = signedData;
			this.signerCert = signerCert;
			this.signValue = signValue;
			this.procStts = procStts;
			this.oprtType = oprtType;
			this.transId = transId;
		}

		/**
		 * Background path: anything thrown by write() is swallowed here, leaving the printed line
		 * in write() as the only trace.
		 */
		public void run() {
			try {
				write();
			} catch (Throwable err) {
			}
		}

		private void write() throws ISecurityException {
			String now_dttm;
			// SimpleDateFormat 非執行緒安全, 多個記錄執行緒共用時需同步
			synchronized (sdf) {
				now_dttm = sdf.format(new java.util.Date());
			}
			// Status encoding: procStts true becomes "0", false becomes "1".
			String stts = procStts ? "0" : "1";

			ClientConnection conn = null;

			try {
				conn = ClientEnv.getConnection("cert");
				conn.clearParameters();
				conn.addBytes(now_dttm.getBytes());
				conn.addBytes(signedData);
				conn.addBytes(signerCert.getBytes());
				conn.addBytes(signValue);
				conn.addBytes(stts.getBytes());
				// A null oprtType or transId is sent as "" so all seven parameters are always
				// present.
				conn.addBytes((oprtType == null ? "" : oprtType).getBytes());
				conn.addBytes((transId == null ? "" : transId).getBytes());
				conn.execute(ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT);
			} catch (Throwable err) {
				System.out
						.println("isecurity write tx log err:" + err);
				throw new ISecurityException("write txlog err:"
						+ err.getMessage());
			} finally {
				ClientEnv.returnConnection("cert", conn);
			}
		}

		/**
		 * true runs on the caller's thread and propagates the exception; false starts the thread
		 * and returns at once.
		 */
		public void write(boolean throwErr) throws ISecurityException {
			if (throwErr) {
				write();
			} else {
				start();
			}
		}
	}
}
