/*
 * Holds the fields of an X.509 certificate as strings and X500NameStruct names, and moves them to
 * and from a flat byte form. The byte[] constructors send raw certificate bytes over a pooled
 * "cert" client connection, let the server parse them, and load the reply through putBytes, which
 * must read the fields in the same order getBytes writes them. The enumerated setters store the
 * canonical constants below whatever the caller's case, and the date setters accept only text that
 * survives a strict round trip through DATE_FORMAT.
 */
package com.syrorex.isecurityachn;

import com.syrorex.isecurityachn.client.ClientConnection;
import com.syrorex.isecurityachn.client.ClientEnv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>Overview:CertInfo is a class to describes the X509 Certificate. <br>
 * The CertInfo class represents the contents of a X509 Certificate.<br>
 * The set method is for setting values of the Certificate. The get method
 * is for getting values of the Certificate.<br>
 */
public class CertInfo {
	/**
	 * Fourteen digits with a 24-hour clock: year, month, day, hour, minute and second run together
	 * with no separators.
	 */
	public static final String DATE_FORMAT = "yyyyMMddHHmmss";
	/**
	 * The constants below are the only values the enumerated setters store; the setters match them
	 * case-insensitively and keep the constant's own spelling.
	 */
	public static final String	USAGE_SIGN = "Sign";
	public static final String	USAGE_ENC = "Encrypt";
	public static final String	OLDNEW_OLD = "Old";
	public static final String	OLDNEW_NEW = "New";
	public static final String	STATUS_VALID = "Valid";
	public static final String	STATUS_SUSPEND = "Suspend";
	public static final String	STATUS_REVOKED = "Revoked";
	public static final String	TYPE_SELF = "Self";
	public static final String	TYPE_PARTNER = "Partner";
	public static final String	TYPE_USER = "User";
	public static final String	TYPE_CA = "CA";

	/**
	 * Names are kept as structures and travel in the byte form as their own getBytes output.
	 */
	public X500NameStruct	issuerName = null;
	public X500NameStruct	subjectName = null;
	/**
	 * The remaining fields are plain text; null means unset and is encoded as a zero length.
	 */
	public String	serialNumber = null;
	public String	startDate = null;
	public String	endDate = null;
	/**
	 * Being public, these fields can also be assigned directly, which skips the setters' checks.
	 */
	public String	keyUsage = null;
	public String	oldNew = null;
	public String	status = null;
	public String	certType = null;
	public String	nameId = null;
	public String	keyLabl = null;

	public CertInfo() {}
	/**
	 * Parses a plain certificate: the bytes go out as the request argument, and the reply item at
	 * index 1 holds the field data in the format putBytes reads.
	 */
	public CertInfo(byte[] certificate) throws ISecurityException {
		if (certificate == null)
			throw new ISecurityDataNotFoundException("certificate not set !");
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection("cert");
			conn.addBytes(certificate);
			// parse a plain certificate on the server side
			conn.execute(ISecurityAPI.OP_CERT_ANLZ_CERT);
			byte[] cert = conn.getBytes(1);
			this.putBytes(cert);
		} finally {
			// Runs on success and on exception alike, handing the connection back to the "cert"
			// pool it came from.
			ClientEnv.returnConnection("cert", conn);
		}
	}
	/**
	 * Same request as the one-argument constructor, but the flag picks the server operation, so
	 * callers must know whether the bytes are PKCS#7-wrapped.
	 */
	public CertInfo(byte[] certificate, boolean PKCS7) throws ISecurityException {
		if (certificate == null)
			throw new ISecurityDataNotFoundException("certificate not set !");
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection("cert");
			conn.addBytes(certificate);
			// 3014 parses a PKCS#7 wrapped certificate, 3001 a plain one
			if (PKCS7 == true)
				conn.execute(ISecurityAPI.OP_CERT_ANLZ_CERT_PKCS7);
			else
				conn.execute(ISecurityAPI.OP_CERT_ANLZ_CERT);
			byte[] cert = conn.getBytes(1);
			this.putBytes(cert);
		} finally {
			ClientEnv.returnConnection("cert", conn);
		}
	}
	public void setIssuerName(X500NameStruct certIssuer) {
		this.issuerName = certIssuer;
	}
	public void setSubjectName(X500NameStruct certSubject) {
		this.subjectName = certSubject;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	/**
	 * Rejects text that does not round-trip through DATE_FORMAT, such as a wrong length or an
	 * out-of-range field, leaving the previous value in place.
	 */
	public void setStartDate(String startDate) throws ISecurityException {
		if (!this.isValidDateTime(startDate))
			throw new ISecurityParameterException("not valid Start Date, the format must be \"yyyyMMddHHmmss\" !");
		this.startDate = startDate;
	}
	public void setEndDate(String endDate) throws ISecurityException {
		if (!this.isValidDateTime(endDate))
			throw new ISecurityParameterException("not valid End Date, the format must be \"yyyyMMddHHmmss\" !");
		this.endDate = endDate;
	}
	/**
	 * Case-insensitive: "SIGN" or "sign" is stored as USAGE_SIGN. The argument must not be null,
	 * since equalsIgnoreCase is called on it.
	 */
	public void setKeyUsage(String keyUsage) throws ISecurityException {
		if (keyUsage.equalsIgnoreCase(CertInfo.USAGE_SIGN))
			this.keyUsage = CertInfo.USAGE_SIGN;
		else if (keyUsage.equalsIgnoreCase(CertInfo.USAGE_ENC))
			this.keyUsage = CertInfo.USAGE_ENC;
		else
			throw new ISecurityParameterException("Key Usage must be Sign or Encrypt");
	}
	/**
	 * Stores one of the three status constants in its canonical spelling; any other text throws
	 * and leaves the current status unchanged.
	 */
	public void setStatus(String status) throws ISecurityException{
		if (status.equalsIgnoreCase(CertInfo.STATUS_VALID))
			this.status = CertInfo.STATUS_VALID;
		else if (status.equalsIgnoreCase(CertInfo.STATUS_REVOKED))
			this.status = CertInfo.STATUS_REVOKED;
		else if (status.equalsIgnoreCase(CertInfo.STATUS_SUSPEND))
			this.status = CertInfo.STATUS_SUSPEND;
		else
			throw new ISecurityParameterException("Certificate Status must be Valid, Revoked or Suspend");
	}
	/**
	 * Same pattern as setStatus: "old" is stored as OLDNEW_OLD, and unknown text throws without
	 * changing the field.
	 */
	public void setOldNew(String oldNew) throws ISecurityException {
		if (oldNew.equalsIgnoreCase(CertInfo.OLDNEW_NEW))
			this.oldNew = CertInfo.OLDNEW_NEW;
		else if (oldNew.equalsIgnoreCase(CertInfo.OLDNEW_OLD))
			this.oldNew = CertInfo.OLDNEW_OLD;
		else
			throw new ISecurityParameterException("Certificate OldNew flag must be New or Old");
	}
	/**
	 * Matches CA first, then Partner, then Self, ignoring case, so "ca" is stored as TYPE_CA.
	 */
	public void setCertType(String certType) throws ISecurityException {
		if (certType.equalsIgnoreCase(CertInfo.TYPE_CA))
			this.certType = CertInfo.TYPE_CA;
		else if (certType.equalsIgnoreCase(CertInfo.TYPE_PARTNER))
			this.certType = CertInfo.TYPE_PARTNER;
		else if (certType.equalsIgnoreCase(CertInfo.TYPE_SELF))
			this.certType = CertInfo.TYPE_SELF;
		else
			throw new ISecurityParameterException("Certificate Type must be CA, Partner or Self");
	}
	public void setNameId(String nameId) {
		this.nameId = nameId;
	}
	public void setKeyLabl(String keyLabl) {
		this.keyLabl = keyLabl;
	}
	public X500NameStruct getIssuerName() {
		return(this.issuerName);
	}
	public X500NameStruct getSubjectName() {
		return(this.subjectName);
	}
	public String getSerialNumber() {
		return(this.serialNumber);
	}
	public String getStartDate() {
		return(this.startDate);
	}
	public String getEndDate() {
		return(this.endDate);
	}
	public String getKeyUsage() {
		return(this.keyUsage);
	}
	public String getStatus() {
		return(this.status);
	}
	public String getOldNew() {
		return(this.oldNew);
	}
	public String getCertType() {
		return(this.certType);
	}
	public String getNameId() {
		return(this.nameId);
	}
	public String getKeyLabl() {
		return(this.keyLabl);
	}
	/**
	 * Serializes the eleven fields in a fixed order, each as a big-endian int byte count followed
	 * by that many bytes; a null field is just a count of 0. Strings use the platform default
	 * charset via String.getBytes(). For example, with an ASCII-compatible default charset a
	 * keyUsage of "Sign" adds four count bytes holding 4 and then the four characters' bytes.
	 */
	public final byte[] getBytes() {
		ByteArrayOutputStream	byteOut = new ByteArrayOutputStream();
		DataOutputStream		dataOut = new DataOutputStream(byteOut);
		try {
			byte[]	data;
			// The order of these blocks is the wire format; putBytes reads them back in exactly
			// this sequence, so a field must be added or moved in both methods together.
			if (this.issuerName == null)
				dataOut.writeInt(0);
			else {
				data = this.issuerName.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			if (this.subjectName == null)
				dataOut.writeInt(0);
			else {
				data = this.subjectName.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			if (this.serialNumber == null)
				dataOut.writeInt(0);
			else {
				data = this.serialNumber.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			if (this.startDate == null)
				dataOut.writeInt(0);
			else {
				data = this.startDate.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			if (this.endDate == null)
				dataOut.writeInt(0);
			else {
				data = this.endDate.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			if (this.keyUsage == null)
				dataOut.writeInt(0);
			else {
				data = this.keyUsage.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			if (this.oldNew == null)
				dataOut.writeInt(0);
			else {
				data = this.oldNew.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			if (this.status == null)
				dataOut.writeInt(0);
			else {
				data = this.status.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			if (this.certType == null)
				dataOut.writeInt(0);
			else {
				data = this.certType.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			if (this.nameId == null)
				dataOut.writeInt(0);
			else {
				data = this.nameId.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			if (this.keyLabl == null)
				dataOut.writeInt(0);
			else {
				data = this.keyLabl.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
		} catch (Exception ex) {}
		return byteOut.toByteArray();
	}
	/**
	 * Reads the eleven length-prefixed fields in getBytes order, overwriting every field; a count
	 * of 0 sets the field to null, so an empty string comes back as null.
	 */
	public final void putBytes(byte[] objData) {
		ByteArrayInputStream	byteIn = new ByteArrayInputStream(objData);
		DataInputStream			dataIn = new DataInputStream(byteIn);
		try {
			int		len = 0;
			len = dataIn.readInt();
			if (len == 0)
				this.issuerName = null;
			else {
				byte[]	data = new byte[len];
				dataIn.read(data, 0, len);
				// Name bytes are rebuilt by the X500NameStruct byte[] constructor, the counterpart
				// of the getBytes used when writing.
				this.issuerName = new X500NameStruct(data);
			}
			len = dataIn.readInt();
			if (len == 0)
				this.subjectName = null;
			else {
				byte[]	data = new byte[len];
				dataIn.read(data, 0, len);
				this.subjectName = new X500NameStruct(data);
			}
			len = dataIn.readInt();
			if (len == 0)
				this.serialNumber = null;
			else {
				byte[]	data = new byte[len];
				dataIn.read(data, 0, len);
				// Decoded with the platform default charset, matching the encoding used by
				// getBytes on the same platform.
				this.serialNumber = new String(data);
			}
			len = dataIn.readInt();
			if (len == 0)
				this.startDate = null;
			else {
				byte[]	data = new byte[len];
				dataIn.read(data, 0, len);
				this.startDate = new String(data);
			}
			len = dataIn.readInt();
			if (len == 0)
				this.endDate = null;
			else {
				byte[]	data = new byte[len];
				dataIn.read(data, 0, len);
				this.endDate = new String(data);
			}
			len = dataIn.readInt();
			if (len == 0)
				this.keyUsage = null;
			else {
				byte[]	data = new byte[len];
				dataIn.read(data, 0, len);
				this.keyUsage = new String(data);
			}
			len = dataIn.readInt();
			if (len == 0)
				this.oldNew = null;
			else {
				byte[]	data = new byte[len];
				dataIn.read(data, 0, len);
				this.oldNew = new String(data);
			}
			len = dataIn.readInt();
			if (len == 0)
				this.status = null;
			else {
				byte[]	data = new byte[len];
				dataIn.read(data, 0, len);
				this.status = new String(data);
			}
			len = dataIn.readInt();
			if (len == 0)
				this.certType = null;
			else {
				byte[]	data = new byte[len];
				dataIn.read(data, 0, len);
				this.certType = new String(data);
			}
			len = dataIn.readInt();
			if (len == 0)
				this.nameId = null;
			else {
				byte[]	data = new byte[len];
				dataIn.read(data, 0, len);
				this.nameId = new String(data);
			}
			len = dataIn.readInt();
			if (len == 0)
				this.keyLabl = null;
			else {
				byte[]	data = new byte[len];
				dataIn.read(data, 0, len);
				this.keyLabl = new String(data);
			}
		} catch (Exception ex) {}
	}
	/**
	 * Parses with a lenient SimpleDateFormat, then formats the result and compares it with the
	 * input. Leniency would roll day 32 of a month into the next month, and parse accepts trailing
	 * text; in both cases the reformatted string differs, so the value is rejected. Text too short
	 * to fill every field, such as only eight digits, fails parse and returns false through the
	 * catch.
	 */
	private boolean isValidDateTime(String datetime) {
		SimpleDateFormat sdf = new SimpleDateFormat(CertInfo.DATE_FORMAT);
		try {
			Date dt = sdf.parse(datetime);
			if (dt == null)
				return false;
			if (datetime.equals(sdf.format(dt)))
				return true;
			else
				return false; 
		} catch (ParseException e) {
			return false;
		} // end catch
	} // end isValidDateTime()
} // End class CertInfo
