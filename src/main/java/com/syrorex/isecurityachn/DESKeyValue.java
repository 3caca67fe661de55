/*
 * Stores a symmetric key length and optional key bytes, and serializes them as a key-length int, a
 * data-length int, then the data bytes; getBytes writes this layout and the byte-array constructor
 * reads it, so the two must change together.
 */
package com.syrorex.isecurityachn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
* This structure defines data item that used for storing DES Key value.
*
*/

public class DESKeyValue
{
/**
* This field is symmetric key length.
**/
	public  int keyLength = 0;
/**
* This field contains DES key value.
* 
**/
	public  BinaryValue keyValue= null ;

public 	DESKeyValue()
{

}

public	final byte[]	getBytes()
{
	ByteArrayOutputStream byteOut = new ByteArrayOutputStream() ;
	DataOutputStream dataOut = new DataOutputStream( byteOut ) ;
	
	try {
		dataOut.writeInt( keyLength ) ;
		// A null keyValue is written as length 0, which the constructor turns back into null.
		if ( this.keyValue == null ) {
			dataOut.writeInt( 0 ) ;
		} else {
			byte[] data = this.keyValue.getBytes() ;
			dataOut.writeInt( data.length ) ;
			dataOut.write( data, 0, data.length ) ;
		}	
	} catch( Exception ex ) {}

	return byteOut.toByteArray();
}

public	DESKeyValue( byte[] objData )
{
	ByteArrayInputStream byteIn = 
		new ByteArrayInputStream( objData ) ;
	DataInputStream dataIn =
		new DataInputStream( byteIn ) ;
        	
	// Any read error is swallowed, leaving the fields at whatever was read before it.
	try {
		int len = 0 ;	
		this.keyLength = dataIn.readInt() ;
		len = dataIn.readInt() ;
		if ( len == 0 ) {
			this.keyValue =  null ; 
		} else {
			byte[] data = new byte[ len ] ;
			dataIn.read( data, 0, len ) ;
			this.keyValue = new BinaryValue( data ) ;
		}
	} catch( Exception ex ) {}
}

}
