/*
 * Holds a signer's certificate text, digest and signature method names, and signature bytes, and
 * converts them to and from a flat byte form. getBytes writes the four fields in a fixed order,
 * each as a four-byte big-endian length followed by the bytes. The byte-array constructor reads
 * them back in that same order. The two method-name setters restrict names to SHA1 and RSA, while
 * the certificate and signature value are stored as given.
 */
package com.syrorex.isecurityachn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * <p>SignerInfo表示签名者信息。</p>
 */
public class SignerInfo {
/**
 * All four fields start null. Null and empty both serialize as length 0, so an empty certificate
 * string or an empty signature array comes back as null.
 */
private String signerCert = null;
private String digestMethod = null;
private String signatureMethod = null;
private byte[] signatureValue = null;


/**
 *<p>构造一个空的SignerInfo。</p>
 *
 */
public SignerInfo(){

}

    /**
     *<p>构造一个SignerInfo。构造时指定签名者数字证书，摘要算法和签名算法。<br>
     * 在这里可能抛出一个针对摘要算法或签名算法的不支持的异常。</p>
     */
    public SignerInfo(String signerCert, String digestMethod,
                      String signatureMethod) throws
            ISecurityException {
        setSignerCert(signerCert);
        setDigestMethod(digestMethod);
        setSignatureMethod(signatureMethod);
    }

/**
 * <p>设置签名者的数字证书。</p>
 *
 * @param signerCert 签名人证书
 */
public void setSignerCert(String signerCert) throws ISecurityException{
    this.signerCert = signerCert;
}
/**
* <p>设置摘要算法。</p>
*
* @param digestMethod 摘要算法
*/
public void setDigestMethod(String digestMethod) throws ISecurityException{
    // Only SHA1 is accepted, ignoring case. The name is stored as passed, so "sha1" stays
    // lower-case, and a null argument throws NullPointerException.
    if (digestMethod.equalsIgnoreCase("SHA1")) {
    } else {
        throw new ISecurityAlgorithmException("Digest method not support: " +
                                              digestMethod);
    }
    this.digestMethod = digestMethod;
}

/**
 * <p>设置签名算法。</p>
 *
 * @param signatureMethod 签名算法
 */
public void setSignatureMethod(String signatureMethod) throws ISecurityException {
    // Likewise, only RSA passes, in any letter case.
    if (signatureMethod.equalsIgnoreCase("RSA")) {
    } else {
        throw new ISecurityAlgorithmException(
                "Signature method not support: " + signatureMethod);
    }
    this.signatureMethod = signatureMethod;
}
/**
*<p>设置签名值。</p>
*
*@param signatureValue 签名值
*/
public void setSignatureValue(byte[] signatureValue)throws ISecurityException{
   this.signatureValue = signatureValue;
}

/**
* <p>取得签名者数字证书。</p>
* @return 签名者数字证书
*/
public String getSignerCert() throws ISecurityException{
 return signerCert;
}
/**
* <p>取得摘要算法。</p>
*
* @return 摘要算法
*/
public String getDigestMethod() throws ISecurityException{
 return digestMethod;
}
/**
* <p>取得签名算法。</p>
*
* @return 签名算法
*/
public String getSignatureMethod()throws ISecurityException {
 return signatureMethod;
}

/**
* <p>取得签名值。</p>
*
* @return 签名值
*/
public byte[] getSignatureValue()throws ISecurityException {
 return signatureValue;
}

public boolean equals(SignerInfo obj){
    // Only the certificate strings are compared; digest method, signature method and signature
    // value play no part.
    return signerCert.equals(obj.signerCert);
}

public final byte[] getBytes() {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteOut);
    try {
        // For example, a 3-byte certificate writes 00 00 00 03 followed by those bytes, while a
        // null one writes just the four length bytes of zero.
        if(signerCert == null)
            dataOut.writeInt(0);
        else{
            byte[] data = signerCert.getBytes();
            dataOut.writeInt(data.length);
            dataOut.write(data, 0, data.length);
        }

        if(digestMethod == null)
            dataOut.writeInt(0);
        else{
            byte[] data = digestMethod.getBytes();
            dataOut.writeInt(data.length);
            dataOut.write(data, 0, data.length);
        }

        if(signatureMethod == null)
            dataOut.writeInt(0);
        else{
            byte[] data = signatureMethod.getBytes();
            dataOut.writeInt(data.length);
            dataOut.write(data, 0, data.length);
        }

        if(signatureValue == null)
            dataOut.writeInt(0);
        else{
            byte[] data = signatureValue;
            dataOut.writeInt(data.length);
            dataOut.write(data, 0, data.length);
        }

    }
    catch (Exception ex) {
    }
    return byteOut.toByteArray();
}



    private static void checkLength(DataInputStream dataIn, int len) throws IOException {
        // Rejects negative lengths and lengths larger than the bytes still unread, so a corrupt
        // prefix cannot drive a large allocation.
        if (len < 0 || len > dataIn.available()) {
            throw new EOFException("Invalid field length: " + len);
        }
    }

    /**
     * Reads fields in the order getBytes wrote them. Any read failure, including the EOFException
     * from checkLength, is caught and ignored, leaving that field and all later ones null.
     */
    public SignerInfo(byte[] objData) {
    ByteArrayInputStream byteIn = new ByteArrayInputStream(objData);
    DataInputStream dataIn = new DataInputStream(byteIn);
    try {
        int len = 0;

        len = dataIn.readInt();
        // A zero length means the field was null or empty when it was written.
        if(len == 0)
            signerCert = null;
        else{
           checkLength(dataIn, len);
           byte[] data = new byte[len];
           dataIn.read(data, 0, len);
           signerCert = new String(data);
        }

        len = dataIn.readInt();
        if(len == 0)
            digestMethod = null;
        else{
           checkLength(dataIn, len);
           byte[] data = new byte[len];
           dataIn.read(data, 0, len);
           digestMethod = new String(data);
        }

        len = dataIn.readInt();
        if(len == 0)
            signatureMethod = null;
        else{
           checkLength(dataIn, len);
           byte[] data = new byte[len];
           dataIn.read(data, 0, len);
           signatureMethod = new String(data);
        }

        len = dataIn.readInt();
        if(len == 0)
            signatureValue = null;
        else{
            checkLength(dataIn, len);
            byte[] data = new byte[len];
            dataIn.read(data, 0, len);
            signatureValue = data;
        }

    }
    catch (Exception ex) {
    }
}



}
