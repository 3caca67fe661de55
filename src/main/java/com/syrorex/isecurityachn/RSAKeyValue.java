/*
 * Packs RSA key components into one flat byte array and parses that array back into the same
 * fields. getBytes writes modulusBits as a 4-byte big-endian int, then each of eight components in
 * a fixed order (modulus, publicExp, privateExp, prime1, prime2, exponent1, exponent2,
 * coefficient) as a 4-byte length followed by that many bytes. The byte-array constructor reads
 * the same sequence, so both methods must keep the field order in step. Neither method throws:
 * errors are caught and dropped.
 */
package com.syrorex.isecurityachn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Storage RSA Public or Private Key components.
 */
public class RSAKeyValue
{
    /**
     * modulus length in bits.
     */
    public int modulusBits = 0;

    /**
     * modulus value.
     */
    public byte[] modulus = null;

    /**
     * public exponent value.
     */
    public byte[] publicExp = null;

    /**
     * private exponent value.
     */
    public byte[] privateExp = null;

    /**
     * prime1 value.
     */
    public byte[] prime1 = null;

    /**
     * prime2 value.
     */
    public byte[] prime2 = null;

    /**
     * exponent1 value.
     */
    public byte[] exponent1 = null;

    /**
     * exponent2 value.
     */
    public byte[] exponent2 = null;

    /**
     * coefficient value.
     */
    public byte[] coefficient = null;

    /**
     * Constructor
     */
    public RSAKeyValue()
    {
    }

    /**
     * Return a byte array which contains all components of class RSAKeyValue.
     * 
     * @return all components byte array.
     */
    public final byte[] getBytes()
    {
        // The output lives in memory, so whatever was written before any error is still returned.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);

        try
        {
            // Example: modulusBits 1024, a 128-byte modulus, a 3-byte publicExp and the other six
            // null give 4 + (4+128) + (4+3) + 6*4 = 167 bytes.
            dataOut.writeInt(modulusBits);

            // A null component is written as length 0 with no data, the same encoding as an empty
            // array.
            if (modulus == null)
                dataOut.writeInt(0);
            else
            {
                dataOut.writeInt(modulus.length);
                dataOut.write(modulus, 0, modulus.length);
            }

            if (publicExp == null)
                dataOut.writeInt(0);
            else
            {
                dataOut.writeInt(publicExp.length);
                dataOut.write(publicExp, 0, publicExp.length);
            }

            // Private components are always emitted, so a public-only key still carries six
            // zero-length slots.
            if (privateExp == null)
                dataOut.writeInt(0);
            else
            {
                dataOut.writeInt(privateExp.length);
                dataOut.write(privateExp, 0, privateExp.length);
            }

            if (prime1 == null)
                dataOut.writeInt(0);
            else
            {
                dataOut.writeInt(prime1.length);
                dataOut.write(prime1, 0, prime1.length);
            }

            if (prime2 == null)
                dataOut.writeInt(0);
            else
            {
                dataOut.writeInt(prime2.length);
                dataOut.write(prime2, 0, prime2.length);
            }

            if (exponent1 == null)
                dataOut.writeInt(0);
            else
            {
                dataOut.writeInt(exponent1.length);
                dataOut.write(exponent1, 0, exponent1.length);
            }

            if (exponent2 == null)
                dataOut.writeInt(0);
            else
            {
                dataOut.writeInt(exponent2.length);
                dataOut.write(exponent2, 0, exponent2.length);
            }

            if (coefficient == null)
                dataOut.writeInt(0);
            else
            {
                dataOut.writeInt(coefficient.length);
                dataOut.write(coefficient, 0, coefficient.length);
            }
        }
        catch (Exception ex)
        {
        }

        // On an exception the partial stream is returned, which the constructor will parse only up
        // to its last complete component.
        return byteOut.toByteArray();
    }

    /**
     * Constructor. Parse the byte array into RSAKeyValue object.
     * 
     * @param objData
     *            byte array of all components of class RSAKeyValue.
     */
    public RSAKeyValue(byte[] objData)
    {
        // Must read in exactly the order getBytes writes, or every later field is misaligned.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(objData);
        DataInputStream dataIn = new DataInputStream(byteIn);

        // Any exception, such as EOFException on truncated input or NegativeArraySizeException on
        // a negative length, ends parsing and leaves the remaining fields at their defaults (null,
        // or 0 for modulusBits).
        try
        {
            int len = 0;

            // A 4-byte big-endian int, matching writeInt in getBytes.
            modulusBits = dataIn.readInt();

            len = dataIn.readInt();
            // Length 0 decodes to null, so an empty non-null array does not survive a round trip;
            // it comes back as null.
            if (len == 0) modulus = null;
            else
            {
                // The length prefix sets the buffer size directly, so a bad prefix shows up here
                // rather than in the read.
                byte[] data = new byte[len];
                dataIn.read(data, 0, len);
                modulus = data;
            }

            len = dataIn.readInt();
            if (len == 0) publicExp = null;
            else
            {
                byte[] data = new byte[len];
                dataIn.read(data, 0, len);
                publicExp = data;
            }

            len = dataIn.readInt();
            if (len == 0) privateExp = null;
            else
            {
                byte[] data = new byte[len];
                dataIn.read(data, 0, len);
                privateExp = data;
            }

            len = dataIn.readInt();
            if (len == 0) prime1 = null;
            else
            {
                byte[] data = new byte[len];
                dataIn.read(data, 0, len);
                prime1 = data;
            }

            len = dataIn.readInt();
            if (len == 0) prime2 = null;
            else
            {
                byte[] data = new byte[len];
                dataIn.read(data, 0, len);
                prime2 = data;
            }

            len = dataIn.readInt();
            if (len == 0) exponent1 = null;
            else
            {
                byte[] data = new byte[len];
                dataIn.read(data, 0, len);
                exponent1 = data;
            }

            len = dataIn.readInt();
            if (len == 0) exponent2 = null;
            else
            {
                byte[] data = new byte[len];
                dataIn.read(data, 0, len);
                exponent2 = data;
            }

            // Coefficient is the last slot; any bytes after it in objData are ignored.
            len = dataIn.readInt();
            if (len == 0) coefficient = null;
            else
            {
                byte[] data = new byte[len];
                dataIn.read(data, 0, len);
                coefficient = data;
            }
        }

        catch (Exception ex)
        {
        }

    }
}
