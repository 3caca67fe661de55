/*
 * Keeps one blocking TCP connection to a security service and exchanges framed requests and
 * replies over it. A frame is an int code, an int argument count, and then for each argument a
 * long byte length followed by that many bytes. Callers queue arguments with addBytes or
 * addFilePath, then call execute, which sends the frame, reads the reply and replaces actID and
 * parms with the reply code and results, so getAction, getResultCount and getBytes then describe
 * the reply. The constructor connects and sends the client ID first, and close ends the session.
 */
package com.syrorex.isecurityachn.client;

import com.syrorex.isecurityachn.ISecurityAPI;
import com.syrorex.isecurityachn.ISecurityAlgorithmException;
import com.syrorex.isecurityachn.ISecurityCertNotFoundException;
import com.syrorex.isecurityachn.ISecurityCryptoException;
import com.syrorex.isecurityachn.ISecurityDataNotFoundException;
import com.syrorex.isecurityachn.ISecurityDownloadFormatException;
import com.syrorex.isecurityachn.ISecurityException;
import com.syrorex.isecurityachn.ISecurityExpiredException;
import com.syrorex.isecurityachn.ISecurityFileNotFoundException;
import com.syrorex.isecurityachn.ISecurityFormatException;
import com.syrorex.isecurityachn.ISecurityInputFormatException;
import com.syrorex.isecurityachn.ISecurityIssuerNotFoundException;
import com.syrorex.isecurityachn.ISecurityIssuerVerifyException;
import com.syrorex.isecurityachn.ISecurityKeyExistException;
import com.syrorex.isecurityachn.ISecurityKeyLengthException;
import com.syrorex.isecurityachn.ISecurityKeyNotFoundException;
import com.syrorex.isecurityachn.ISecurityKeyPairNotMatchException;
import com.syrorex.isecurityachn.ISecurityKeyTypeException;
import com.syrorex.isecurityachn.ISecurityMemoryException;
import com.syrorex.isecurityachn.ISecurityNoPrivateKeyException;
import com.syrorex.isecurityachn.ISecurityNoPublicKeyException;
import com.syrorex.isecurityachn.ISecurityNotRegisterException;
import com.syrorex.isecurityachn.ISecurityOperationException;
import com.syrorex.isecurityachn.ISecurityOthersException;
import com.syrorex.isecurityachn.ISecurityParameterException;
import com.syrorex.isecurityachn.ISecurityPasswordException;
import com.syrorex.isecurityachn.ISecurityReferenceValidException;
import com.syrorex.isecurityachn.ISecurityRevokedException;
import com.syrorex.isecurityachn.ISecuritySignatureValidException;
import com.syrorex.isecurityachn.ISecuritySuspendException;
import com.syrorex.isecurityachn.ISecurityTemplateFormatException;
import com.syrorex.isecurityachn.ISecurityURLException;
import com.syrorex.isecurityachn.ISecurityUploadFormatException;
import com.syrorex.isecurityachn.ISecurityVerifyException;
import com.syrorex.isecurityachn.Parameter;
import com.syrorex.isecurityachn.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

public class ClientConnection {
	private Socket socket = null;
	/**
	 * Holds the queued request arguments before execute and the reply arguments after it; send,
	 * receive and getBytes all read this one vector.
	 */
	private Vector parms = null;
	/**
	 * The action code that was sent, replaced by the reply code once a whole reply has been read.
	 */
	private int actID = 0;
	private DataInputStream inStream = null;
	private DataOutputStream outStream = null;
	private String ip = null;
	private int port = 0;
	/**
	 * Read timeout in milliseconds, applied to every socket this object opens.
	 */
	private int tomsec = 0;
	private String clientId = null;
	private Log log = new Log("isec-conn", "ClientConnection");

	/**
	 * Any failure while connecting or during the client-ID exchange is rethrown as a plain
	 * ISecurityException that carries only the message.
	 */
	public ClientConnection(String ip, int port, int tomsec, String connectID)
			throws ISecurityException {
		try {
			this.ip = ip;
			this.port = port;
			this.tomsec = tomsec;
			this.clientId = connectID;
			this.parms = new Vector();
			initConnection();
		} catch (Exception ex) {
			try {
				this.socket.close();
			} catch (Exception ex1) {
			}
			throw new ISecurityException(ex.getMessage());
		}
	}

	/**
	 * The handshake is part of this method, so each reconnect made through it repeats the
	 * client-ID exchange before any request is sent.
	 */
	private void initConnection() throws Exception {
		this.socket = new Socket(this.ip, this.port);
		this.inStream = new DataInputStream(this.socket.getInputStream());
		this.outStream = new DataOutputStream(this.socket.getOutputStream());
		this.socket.setSoTimeout(this.tomsec);
		sendClientID();
	}

	public String getClientID() {
		return clientId;
	}

	/**
	 * Sends a one-argument frame holding the client ID as bytes in the platform default charset,
	 * or a zero length with no bytes when the ID is null, then reads the full reply.
	 */
	public void sendClientID() throws ISecurityException {
		try {
			this.outStream.writeInt(ISecurityAPI.OP_SEND_CLINET_ID);
			this.outStream.writeInt(1);
			if (this.clientId == null) {
				this.outStream.writeLong(0);
			} else {
				this.outStream.writeLong((this.clientId.getBytes()).length);
				this.outStream.write(this.clientId.getBytes(), 0,
						this.clientId.getBytes().length);
			}
			this.outStream.flush();

			int response = this.inStream.readInt();

			// Reply arguments are read so the stream stays aligned for the next frame. Only the first
			// is kept, as the error message, and the request parameters are left as they are.
			byte[] reply = null;
			int argNum = this.inStream.readInt();
			for (int i = 0; i < argNum; i++) {
				Parameter obj = new Parameter();
				obj.parmType = 0;
				obj.data = readData();
				if (i == 0) reply = obj.data;
			}

			// responses up to 100 are error codes
			if (response <= 100) {
				// If the reply had no arguments, reply stays null, the decode throws, and msg
				// stays empty.
				String msg = "";
				try {
					msg = new String(reply, "big5");
					System.out.println("process(104) ex : " + msg);
				} catch (Exception e) {
					System.out.println("Encoding Transform Error ");
				}

				// Codes 1, 2, 3, 4 and 6 each map to their own exception, while 5 and every other
				// code up to 100 map to ISecurityOthersException.
				if (response == 1) {
					throw new ISecurityException(msg);
				} else if (response == 2) {
					throw new ISecurityParameterException(msg);
				} else if (response == 3) {
					throw new ISecurityMemoryException(msg);
				} else if (response == 4) {
					throw new ISecurityOperationException(msg);
				} else if (response == 6) {
					throw new ISecurityFormatException(msg);
				} else {
					throw new ISecurityOthersException(msg);
				}

			}
		} catch (ISecurityException ex) {
			// Rethrowing as it stands keeps the specific subclass, so only I/O and other failures
			// are wrapped.
			throw ex;
		} catch (Exception ex) {
			throw new ISecurityException(ex.getMessage());
		}
	}

	/**
	 * The reply to the action is checked here, and any reply code of 100 or less is turned into an
	 * exception after the exchange.
	 */
	public void execute(int actionID) throws ISecurityException {
		actID = actionID;
		if (actID == ISecurityAPI.OP_STOP_SERVER) {
			throw new ISecurityException("The ActionID is invalid !");
		} 
		// When transaction logging is off, this action is skipped without any network traffic, and
		// parms still holds the arguments the caller queued.
		if (actID == ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT && !ClientEnv.isWriteTxLog) {
			return;
		}
		
		// The hash code tells apart log lines from different connections that share the same port.
		String m = "[" + hashCode() + "] execute(" + this.port + ") action[" + actionID + "]";
		log.debug(m, "");

		try {
			log.debug(m, "send()..");
			send();
			log.debug(m, "receive()..");
			receive();
			log.debug(m, "receive() done");
			
		} catch (FileNotFoundException ex) {
			// A missing file is reported at once, without the reconnect and retry used for other
			// failures.
			throw new ISecurityFileNotFoundException(ex.getMessage());
		} catch (Exception ex) {
			// Any other failure, such as an I/O error or a read timeout, closes the streams,
			// reconnects with a new client-ID handshake and tries the same request once more.
			log.debug(m, "execute ex:" + ex);
			try {
				log.debug(m, "execute ex.. socket close");
				this.outStream.close();
				this.inStream.close();
				this.socket.close();
				log.debug(m, "execute ex.. socket close done");
			} catch (Exception ex1) {
			}
			try {
				log.debug(m, "execute ex.. reconnect..");
				initConnection();
			} catch (Exception ex1) {
				throw new ISecurityException(ex1.getMessage());
			}

			// The request is resent as it stood: receive() replaces it only with a whole reply.
			try {
				log.debug(m, "execute ex.. resend()");
				send();
				log.debug(m, "execute ex.. reReceive()");
				receive();
				log.debug(m, "execute ex.. reReceive() done");
			} catch (FileNotFoundException ex1) {
				throw new ISecurityFileNotFoundException(ex1.getMessage());
			} catch (Exception ex1) {
				log.debug(m, "execute ex1:" + ex1);
				System.out.println("Client connection Error : "
						+ ex1.getMessage());
				throw new ISecurityException(ex1.getMessage());
			}
		}

		// returned action IDs up to 100 are error codes
		if (actID > 100) {
			// do nothing
		} else {
			String msg = "";
			try {
				// The first reply argument carries the message; if there is none, getBytes throws,
				// and the catch leaves msg empty.
				msg = new String(this.getBytes(1), "big5");
				System.out.println(" encode : " + msg);
			} catch (Exception e) {
				System.out.println("Encoding Transform Error ");
			}

			// Each code from 1 to 33 selects its own exception type, so a reply code of 9 throws
			// ISecurityExpiredException, while 29 and any other code of 100 or less, including 0
			// and negative values, give ISecurityOthersException.
			if (actID == 1) {
				throw new ISecurityException(msg);
			} else if (actID == 2) {
				throw new ISecurityParameterException(msg);
			} else if (actID == 3) {
				throw new ISecurityMemoryException(msg);
			} else if (actID == 4) {
				throw new ISecurityOperationException(msg);
			} else if (actID == 5) {
				throw new ISecurityCertNotFoundException(msg);
			} else if (actID == 6) {
				throw new ISecurityFormatException(msg);
			} else if (actID == 7) {
				throw new ISecurityIssuerNotFoundException(msg);
			} else if (actID == 8) {
				throw new ISecurityIssuerVerifyException(msg);
			} else if (actID == 9) {
				throw new ISecurityExpiredException(msg);
			} else if (actID == 10) {
				throw new ISecurityNotRegisterException(msg);
			} else if (actID == 11) {
				throw new ISecuritySuspendException(msg);
			} else if (actID == 12) {
				throw new ISecurityRevokedException(msg);
			} else if (actID == 13) {
				throw new ISecurityNoPublicKeyException(msg);
			} else if (actID == 14) {
				throw new ISecurityNoPrivateKeyException(msg);
			} else if (actID == 15) {
				throw new ISecurityKeyPairNotMatchException(msg);
			} else if (actID == 16) {
				throw new ISecurityUploadFormatException(msg);
			} else if (actID == 17) {
				throw new ISecurityDownloadFormatException(msg);
			} else if (actID == 18) {
				throw new ISecurityInputFormatException(msg);
			} else if (actID == 19) {
				throw new ISecurityTemplateFormatException(msg);
			} else if (actID == 20) {
				throw new ISecurityDataNotFoundException(msg);
			} else if (actID == 21) {
				throw new ISecurityFileNotFoundException(msg);
			} else if (actID == 22) {
				throw new ISecurityPasswordException(msg);
			} else if (actID == 23) {
				throw new ISecurityURLException(msg);
			} else if (actID == 24) {
				throw new ISecurityCryptoException(msg);
			} else if (actID == 25) {
				throw new ISecurityKeyTypeException(msg);
			} else if (actID == 26) {
				throw new ISecurityAlgorithmException(msg);
			} else if (actID == 27) {
				throw new ISecurityKeyLengthException(msg);
			} else if (actID == 28) {
				throw new ISecurityKeyNotFoundException(msg);
			} else if (actID == 29) {
				throw new ISecurityOthersException(msg);
			} else if (actID == 30) {
				throw new ISecurityKeyExistException(msg);
			} else if (actID == 31) {
				throw new ISecuritySignatureValidException(msg);
			} else if (actID == 32) {
				throw new ISecurityReferenceValidException(msg);
			} else if (actID == 33) {
				throw new ISecurityVerifyException(msg);
			} else {
				throw new ISecurityOthersException(msg);
			}
		}
	}

	/**
	 * This must be called before queuing a new request, since after execute the vector holds the
	 * previous results and add calls would append to them.
	 */
	public void clearParameters() {
		parms.clear();
	}

	/**
	 * The array is stored by reference, and its bytes are only read when send writes the frame.
	 */
	public void addBytes(byte[] data) {
		Parameter obj = new Parameter();
		obj.parmType = 0;
		obj.data = data;
		parms.addElement(obj);
	}

	/**
	 * The path is only checked and opened later, in send, so a bad path shows up as a failure of
	 * execute.
	 */
	public void addFilePath(String filePath) {
		Parameter obj = new Parameter();
		obj.parmType = 1;
		obj.filePath = filePath;
		parms.addElement(obj);
	}

	public int getAction() {
		return actID;
	}

	/**
	 * Before execute this counts the queued arguments, and after it counts the reply arguments.
	 */
	public int getResultCount() {
		return parms.size();
	}

	/**
	 * Indexes are 1-based, so getBytes(1) returns the first element, and any index outside 1 to
	 * size throws.
	 */
	public byte[] getBytes(int index) throws ISecurityException {
		if (index >= 1 && index <= parms.size()) {
			Parameter obj = (Parameter) parms.get(index - 1);
			return obj.data;
		} else {
			throw new ISecurityException("Out of result data index range !");
		}
	}

	/**
	 * Makes up to three probes, each writing OP_VERIFY_SOCKET and expecting the same code back. A
	 * mismatch or an exception moves on to the next attempt, and success sets again the timeout
	 * read at the start.
	 */
	public void verifySocket() throws ISecurityException {
		String m = "[" + hashCode() + "] verifySocket(" + port + ") ";
		int rsp;
		int tomsec = 0;
		try {
			tomsec = this.socket.getSoTimeout();
		} catch (Exception ex) {
		}
		for (int i = 0; i < 3; i++) {
			try {
				this.outStream.writeInt(ISecurityAPI.OP_VERIFY_SOCKET);
				this.outStream.flush();
				rsp = this.inStream.readInt();
				if (rsp != ISecurityAPI.OP_VERIFY_SOCKET) {
					continue;
				}
				this.socket.setSoTimeout(tomsec);
				return;
			} catch (Exception ex) {
				log.debug(m, "verify[" + i + "] ex[" + ex + "]");
			}
		}
		throw new ISecurityException("Connection is closed !");
	}
	
	/**
	 * Writes one frame from actID and parms and flushes once at the end, so the whole request
	 * leaves together.
	 */
	private void send() throws IOException {
		this.outStream.writeInt(actID);
		this.outStream.writeInt(parms.size());

		for (int i = 0; i < parms.size(); i++) {
			Parameter obj = (Parameter) parms.get(i);

			// File arguments are streamed from disk, and any file over 10 * 1024 * 1000 =
			// 10,240,000 bytes is refused before its length is written.
			if (obj.parmType == 1) {
				if (obj.filePath == null || obj.filePath.equals("")) {
					System.out.println("File Path is invalid !");
					throw new IOException("File Path is invalid !");
				}

				File file = new File(obj.filePath);
				if (file.isFile() == false) {
					System.out.println("File is invalid !");
					throw new IOException("File is invalid !");
				}

				if (file.length() > (10L * 1024L * 1000L)) {
					System.out.println("File size is too large !");
					throw new IOException("File size is too large !");
				}

				// The length goes first so the receiver knows how many bytes follow, and the file
				// is then copied in chunks of up to 10 KB.
				this.outStream.writeLong(file.length());
				FileInputStream fis = new FileInputStream(file);
				try {
					byte[] inData = new byte[10 * 1024];
					int readLen = 0;
					while ((readLen = fis.read(inData)) > 0)
					{
						this.outStream.write(inData, 0, readLen);
					}
				} finally {
					// The file is closed even when a write to the socket fails.
					fis.close();
				}
				
			} else {
				// Byte arguments are written as their length followed by all of their bytes.
				this.outStream.writeLong(obj.data.length);
				this.outStream.write(obj.data, 0, obj.data.length);
			}
		}
		this.outStream.flush();
	}
	
	private void receive() throws IOException {
		// The reply code and results replace actID and the parameters only once the whole reply is
		// read, so a failed read leaves the request as it was sent.
		int reply = this.inStream.readInt();

		// Results are gathered in a new vector rather than in parms, so that a read that fails
		// partway leaves the request unchanged.
		Vector results = new Vector();

		int argNum = this.inStream.readInt();
		for (int i = 0; i < argNum; i++) {
			Parameter obj = new Parameter();
			obj.parmType = 0;
			obj.data = readData();
			results.addElement(obj);
		}		
		this.actID = reply;
		this.parms = results;
	}

	/**
	 * Reads one length-prefixed argument and rejects lengths that are negative or larger than an
	 * int can index.
	 */
	private byte[] readData() throws IOException {
		long dataLen = this.inStream.readLong();
		if (dataLen < 0 || dataLen > Integer.MAX_VALUE) {
			throw new IOException("Invalid data length : " + dataLen);
		}
		byte[] buf = new byte[10 * 1024];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(
				(int) Math.min(dataLen, buf.length));
		long remaining = dataLen;
		// Reads until the declared length has been received; for a length of 25,000, full reads
		// take 10,240, then 10,240, then 4,520 bytes. A length of 0 returns an empty array.
		while (remaining > 0) {
			int readLen = this.inStream.read(buf, 0,
					(int) Math.min(buf.length, remaining));
			if (readLen < 0) {
				// If the stream ends before the declared length arrives, this throws rather than
				// returning short data.
				throw new EOFException();
			}
			bos.write(buf, 0, readLen);
			remaining -= readLen;
		}
		return bos.toByteArray();
	}

	/**
	 * Sends OP_CLIENT_STOP if it can, then closes the streams and the socket, and every error here
	 * is swallowed.
	 */
	public void close() {
		try {
			this.parms.clear();
			// Once parms is null, the methods that queue or read arguments can no longer be used
			// on this object.
			this.parms = null;

			try {
				this.outStream.writeInt(ISecurityAPI.OP_CLIENT_STOP);
				this.outStream.flush();
			} catch (Exception ex) {
			}

			this.inStream.close();
			this.outStream.close();
			this.socket.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Unlike initConnection, this opens a new socket without sending the client ID.
	 */
	public void reConnect() throws ISecurityException {
		try {
			this.outStream.close();
			this.inStream.close();
			this.socket.close();
		} catch (Exception ex1) {
		}

		try {
			this.socket = new Socket(this.ip, this.port);
			this.inStream = new DataInputStream(this.socket.getInputStream());
			this.outStream = new DataOutputStream(this.socket.getOutputStream());
			this.socket.setSoTimeout(this.tomsec);
		} catch (Exception ex1) {
			throw new ISecurityException(ex1.getMessage());
		}
	}

	protected void finalize() throws Throwable {
		// After an explicit close, parms is already null, so this call fails at once on
		// parms.clear and the error is swallowed inside close.
		close();

		super.finalize();
	}
}
