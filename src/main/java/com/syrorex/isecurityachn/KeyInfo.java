/*
 * Key descriptor that crosses the wire as a length-prefixed byte layout. getBytes writes keyType,
 * algorithm, keyLength, keyLabel and keyUser in that order, and the byte-array constructor reads
 * them back in the same order. keyLength is a bare int; each string is an int byte count followed
 * by bytes in the default charset.
 */
package com.syrorex.isecurityachn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class KeyInfo
{
	public String keyType = null;
	public String algorithm = null;
	public int keyLength = 0;
	public String keyLabel = null;
	public String keyUser = null;

	public KeyInfo()
	{	
	}
	
	
	/**
	 * A null string is written as count 0 with no bytes. In an ASCII-compatible charset, keyType
	 * "RSA" becomes 00 00 00 03 plus three bytes, while a null keyType is just 00 00 00 00.
	 */
	final public byte[] getBytes()
	{
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		
		try
		{
			if ( keyType == null )
			{
				dataOut.writeInt(0);
			}
			else
			{
				byte[] data = keyType.getBytes();
				
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			
			if ( algorithm == null )
			{
				dataOut.writeInt(0);
			}
			else
			{
				byte[] data = algorithm.getBytes();
				
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			
			dataOut.writeInt(keyLength);
			
			if ( keyLabel == null )
			{
				dataOut.writeInt(0);
			}
			else
			{
				byte[] data = keyLabel.getBytes();
				
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}

			// A keyUser that is null or empty is written as count 0.
			if ( keyUser == null || keyUser.length() == 0 )
			{
				dataOut.writeInt(0);
			}
			else
			{
				byte[] data = keyUser.getBytes();
				
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
		}
		catch ( Exception ex )
		{
		}
		
		return byteOut.toByteArray();
	}
	

	/**
	 * Any read error is swallowed and the unread fields keep their defaults, so truncated input
	 * yields a partial descriptor.
	 */
	public KeyInfo(byte[] objData)
	{
		ByteArrayInputStream byteIn = new ByteArrayInputStream(objData);
		DataInputStream dataIn = new DataInputStream(byteIn);
		
		try
		{
			int len = 0;
			
			len = dataIn.readInt();
			if ( len == 0 )
			{
				keyType = null;
			}
			else
			{
				byte[] data = new byte[len];
				dataIn.read(data, 0, len);
				
				keyType = new String(data);
			}
			
			len = dataIn.readInt();
			if ( len == 0 )
			{
				algorithm = null;
			}
			else
			{
				byte[] data = new byte[len];
				dataIn.read(data, 0, len);
				
				algorithm = new String(data);
			}
			
			keyLength = dataIn.readInt();
			
			len = dataIn.readInt();
			if ( len == 0 )
			{
				keyLabel = null;
			}
			else
			{
				byte[] data = new byte[len];
				dataIn.read(data, 0, len);
				
				keyLabel = new String(data);
			}
			
			len = dataIn.readInt();
			// Count 0 gives null for the other strings but "" here, so a null keyUser comes back
			// as empty.
			if ( len == 0 )
			{
				keyUser = "";
			}
			else
			{
				byte[] data = new byte[len];
				dataIn.read(data, 0, len);
				
				keyUser = new String(data);
			}
		}
		catch ( Exception ex )
		{
		}		
	}
}
