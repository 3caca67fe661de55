/*
 * Packs a declared length and an optional byte array into one byte form and rebuilds them from it:
 * getBytes writes the length, then the array's byte count, then the bytes, and the byte-array
 * constructor reads them in that order.
 */
package com.syrorex.isecurityachn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BinaryValue {
	public int length = 0;
	public byte[] value = null;
	public BinaryValue() {
		
	}
	public final byte[] getBytes() {
		ByteArrayOutputStream	byteOut = new ByteArrayOutputStream();
		DataOutputStream		dataOut = new DataOutputStream(byteOut);
		try {
			dataOut.writeInt(length);
			byte[]	data;
			if (value == null)
				dataOut.writeInt(0);
			else {
				data = value;
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
		} catch (Exception ex) {}
		return byteOut.toByteArray();	
	}
	public BinaryValue(byte[] objData) {
		ByteArrayInputStream	byteIn = new ByteArrayInputStream(objData);
		DataInputStream			dataIn = new DataInputStream(byteIn);
		try {
			int	len = 0;
			length = dataIn.readInt();
			len = dataIn.readInt();
			// A count of 0 yields null, so an empty array comes back as null.
			if (len == 0)
				value = null;
			else {
				byte[]	data = new byte[len];
				dataIn.read(data, 0, len);
				value = data;
			}
		} catch (Exception ex) {}	
	}
}
