/*
 * Forwards hashing, symmetric and RSA encryption, MAC, key generation and loading, key
 * diversification and signature operations to a remote security module, and also offers two local
 * hex conversion helpers. Each remote method borrows a connection from ClientEnv under the pool
 * name "key", appends its inputs as unnamed variable-length fields in a fixed order, and runs one
 * ISecurityAPI operation code. It then reads result fields by index and hands the connection back
 * in a finally block, even when execute throws. Integer arguments such as start positions and
 * lengths travel as decimal text, and several methods return extra results by copying them into
 * arrays the caller supplies.
 */
package com.syrorex.isecurityachn;

import com.syrorex.isecurityachn.client.ClientConnection;
import com.syrorex.isecurityachn.client.ClientEnv;
import com.syrorex.isecurityachn.util.Log;

/**
 * <p>SecurityUtil类封装了主机安全模块提供的加解密和签名/验签功能</p>
 *
 */
public class SecurityUtil {

/**
 * Returns the digest the module computes over length bytes of sourceData from start. The whole
 * array is added as one field and the range travels as two further fields, so nothing is sliced
 * locally.
 */
public static byte[] hash(String hashMethod,byte[] sourceData,
                        int start,int length) throws ISecurityException{
//      首先检查摘要算法是否被支持
    if (hashMethod.equalsIgnoreCase("SHA1") || hashMethod
            .equalsIgnoreCase("MD5")) {
//        do nothing here
    } else {
        // Only SHA1 and MD5 pass, compared case-insensitively, so "sha1" is accepted. Any other
        // name fails here before a connection is taken, and a null name throws
        // NullPointerException from equalsIgnoreCase.
        throw new ISecurityAlgorithmException("Hash method not support: " +
                                              hashMethod);
    }

//        Step 2. 创建连接
    ClientConnection conn = null;
    try {
        // addBytes takes only bytes and no field name, so the request is defined by position
        // alone: method, data, start, length. These calls must keep this order.
        conn = ClientEnv.getConnection("key");
//        Step 3. 准备输入可变长数据区的内容
       conn.addBytes(hashMethod.getBytes()); //摘要算法
       conn.addBytes(sourceData); //摘要原文
       // Integers go as decimal text: start 0 becomes the single character '0', and length 20
       // becomes the two characters '2' and '0'.
       conn.addBytes(String.valueOf(start).getBytes()); //摘要开始位置
       conn.addBytes(String.valueOf(length).getBytes()); //摘要长度


       //Step 4. 发送数据到主机安全模块
       conn.execute(ISecurityAPI.OP_KEY_HASH);

       //Step 5. 分析输出的可变长数据区内容
       byte[] retBytes = conn.getBytes(1); //摘要结果

       //Step 6. return 摘要结果就OK了
       return retBytes;
   }finally {
       //Step 7. 关闭连接
       ClientEnv.returnConnection("key",conn);
   }

    }


/**
 * 字节bin转换成hex
 * @param bin byte[]
 * @return byte[]
 */
public static byte[] bin2Hex(byte[] bin) {
    // Each input byte yields two uppercase hex characters, high nibble first, so the output is
    // exactly twice as long. An empty input gives an empty array.
    byte[] hex = new byte[2 * bin.length];
    int i = 0;
    int j = 0;
    for (; i < bin.length; i++, j += 2) {
        int i4Bit = bin[i];

        // Java bytes are signed, so adding 256 maps -128..-1 onto 128..255 before shifting. For
        // 0xFF (-1) this gives 255, and 255 >> 4 is 15.
        if (i4Bit < 0) {
            i4Bit = i4Bit + 256;
        }
        i4Bit = i4Bit >> 4;
        if (i4Bit < 10) {
            hex[j] = (byte) ('0' + i4Bit);
        }
        else {
            // Values 10 to 15 map to 'A' to 'F': 15 gives 'A' + 5 = 'F', so 0xFF becomes "FF".
            hex[j] = (byte) ('A' + i4Bit - 10);

        }

        i4Bit = bin[i];
        if (i4Bit < 0) {
            i4Bit = i4Bit + 256;
        }
        // Masking with 15 keeps the low nibble: 0x3C is 60, 60 >> 4 gave '3' above, and 60 & 15 is
        // 12, written as 'C', giving "3C".
        i4Bit = i4Bit & 15;
        if (i4Bit < 10) {
            hex[j + 1] = (byte) ('0' + i4Bit);
        }
        else {
            hex[j + 1] = (byte) ('A' + i4Bit - 10);
        }
    }
    return hex;
}

/**
 * 字节hex转换成二进制bin
 * @param hex byte[]
 * @return byte[]
 */
public static byte[] hex2Bin(byte[] hex) {
    // Reads two characters per output byte, so the result is half the input length and a trailing
    // odd character is ignored. An empty or one-character input gives an empty array.
    byte[] bin = new byte[hex.length / 2];
    int i = 0;
    int j = 0;
    for (; i < bin.length; i++, j += 2) {
        int iLeft = hex[j] - '0';
        // Subtracting '0' leaves 0..9 for digits and 17..22 for 'A'..'F'; taking 7 more turns
        // those into 10..15, so 'C' gives 12. Only digits and uppercase A-F, as bin2Hex writes
        // them, map to their nibble values.
        if (iLeft > 9) {
            iLeft = iLeft - 7;
        }
        iLeft = iLeft << 4;
        int iRight = hex[j + 1] - '0';
        if (iRight > 9) {
            iRight = iRight - 7;
        }
        // The high nibble is shifted left four and OR-ed with the low one, so "3C" gives 48 | 12 =
        // 60. The cast keeps the low eight bits, so "FF" gives 255, stored as -1.
        bin[i] = (byte) (iLeft | iRight);
    }
    return bin;
}

//加密
public byte[] encrypt(String encMethod,String keyLabel,
                           byte[] sourceData,int startPos,int length)
throws ISecurityException{

    // Null and empty data are rejected before a connection is borrowed, so these failures never
    // touch the pool.
    if(sourceData==null){
        throw new ISecurityParameterException("sourceData not set !");
    }

    if(sourceData.length==0){
        throw new ISecurityParameterException("sourceData can't be empty !");
    }

    ClientConnection conn = null;
    try{
        // The log line records the method, the key label and the data length, but not the data
        // itself.
        Log logger=new Log("SecurityUtil");
        logger.debug("encrypt","encMethod["+encMethod+"] "+
                     "keyLabel["+keyLabel+"] "+"sourceData.length["+sourceData.length+"]");

        conn = ClientEnv.getConnection("key");
        conn.addBytes(encMethod.getBytes());
        conn.addBytes(keyLabel.getBytes());
        conn.addBytes(sourceData);
        conn.addBytes(String.valueOf(startPos).getBytes());
        conn.addBytes(String.valueOf(length).getBytes());
        conn.execute(ISecurityAPI.OP_KEY_ENCRYPT);
        byte[] retBytes=conn.getBytes(1);
        // The ciphertext is logged as hex text through bin2Hex.
        logger.debug("encrypt","return["+new String(SecurityUtil.bin2Hex(retBytes))+"] ");

        return conn.getBytes(1);
    }finally{
        ClientEnv.returnConnection("key",conn);
    }
}

//解密
public byte[] decrypt(String encMethod,String keyLabel,
                           byte[] encryptedData,int startPos,int length)
throws ISecurityException{

    if(encryptedData==null){
        throw new ISecurityParameterException("encryptedData not set !");
    }

    if(encryptedData.length==0){
        throw new ISecurityParameterException("encryptedData can't be empty !");
    }

    ClientConnection conn = null;
    try{
        Log logger=new Log("SecurityUtil");
        // Unlike encrypt, this logs the full input as hex and only the length of the result, which
        // is reported as 0 when the module returns null.
        logger.debug("decrypt","encMethod["+encMethod+"] "+
                     "keyLabel["+keyLabel+"] "+"encryptedData["+new String(SecurityUtil.bin2Hex(encryptedData))+"]");

        conn = ClientEnv.getConnection("key");
        conn.addBytes(encMethod.getBytes());
        conn.addBytes(keyLabel.getBytes());
        conn.addBytes(encryptedData);
        conn.addBytes(String.valueOf(startPos).getBytes());
        conn.addBytes(String.valueOf(length).getBytes());

        conn.execute(ISecurityAPI.OP_KEY_DECRYPT);
        byte[] retBytes=conn.getBytes(1);
        logger.debug("decrypt","return.length["+(retBytes == null ? 0 : retBytes.length)+"] ");

        return conn.getBytes(1);
    }finally{
        ClientEnv.returnConnection("key",conn);
    }
}

/**
 * Asks the module for a MAC with the key named keyLabel over length bytes of sourceDaTa from
 * startPos, with icv sent as its own field; field 1 of the reply is the MAC. Unlike encrypt, no
 * null or empty check happens here.
 */
public byte[] dataMAC(String encMethod,String keyLabel,byte[] icv,byte[] sourceDaTa,
                                int startPos,int length)
    throws ISecurityException{

        ClientConnection conn = null;
        try{

            conn = ClientEnv.getConnection("key");
            conn.addBytes(encMethod.getBytes()); //加密算法
            conn.addBytes(keyLabel.getBytes()); //密钥名称
            conn.addBytes(icv); //ICV
            conn.addBytes(sourceDaTa); //加密原文
            conn.addBytes(String.valueOf(startPos).getBytes()); //加密开始位置
            conn.addBytes(String.valueOf(length).getBytes()); //加密长度


            //Step 4. 发送数据到主机安全模块
            conn.execute(ISecurityAPI.OP_KEY_DATA_MAC);

            //Step 5. 分析输出的可变长数据区内容
             byte[] retBytes = conn.getBytes(1); //加密结果


            return retBytes;
        }finally{
            ClientEnv.returnConnection("key",conn);
        }
    }

    /**
     * 获得一个HSM密钥，以符合KEK或TPK格式加密。
     * 参数：
     *   keyInfo             指定需要获得的工作密钥
     *   encryptInfo         指定一个已经存在的HSM密钥，使用该密钥加密keyInfo所指定的工作密钥。
     * 返回数据：
     *   一个HSM密钥，以encryptInfo所指定的方式加密。
     * @throws ISecurityException
     * @return byte[]
     */
    public byte[] getEncryptedKey(KeyInfo keyInfo, KeyInfo encryptInfo) throws
    ISecurityException {

        // Both KeyInfo objects are serialized with getBytes and sent as two fields, the key to
        // fetch first and the wrapping key second; field 1 of the reply is the wrapped key.
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("key");
            conn.addBytes(keyInfo.getBytes());
            conn.addBytes(encryptInfo.getBytes());
            conn.execute(ISecurityAPI.OP_KEY_GET_ENCRYPTEDKEY);

            return conn.getBytes(1);

        }
        finally {
            ClientEnv.returnConnection("key", conn);
        }

    }

    /**
     * 将一个HSM密钥，以KEK或TPK格式加密加载到加密模块中。
     * @param keyInfo
     * @param encryptKeyIno
     * @param encryptedKeyValue
     * @throws ISecurityException
     */
    public void loadEncryptedKey(KeyInfo keyInfo, KeyInfo encryptKeyIno,
                                 byte[] encryptedKeyValue) throws
            ISecurityException {

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("key");
            conn.addBytes(keyInfo.getBytes());
            conn.addBytes(encryptKeyIno.getBytes());
            conn.
                    addBytes(encryptedKeyValue);
            conn.execute(ISecurityAPI.OP_KEY_LOAD_ENCRYPTEDKEY);
            // The backup copy is loaded only after execute returns. If the primary load throws,
            // the mirror step is skipped and nothing reaches KeyBackupSync.
            if(ClientEnv.isKeyBackupActive())
                KeyBackupSync.loadEncryptedKey(keyInfo, encryptKeyIno, encryptedKeyValue);
        } finally {
            ClientEnv.returnConnection("key", conn);
        }
    }

    /**
     * 获得一个HSM密钥，以指定密钥加密，并返回加密后的随机值。
     * 参数：
     *   keyType           密钥类型
     *   keyLabel          待获取的密钥名称
     *   encryptKeyLabel   用于加密的密钥名称
     *
     * 返回数据：
     *   encryptedRND      返回加密后的随机值
     *   encryptedRND1     返回加密后的随机值1
     *   encryptedRND2     返回加密后的随机值2
     * @throws ISecurityException
     * @return byte[] 加密后的密钥
     */
    public byte[] genEncryptedKeyWithRandom(String keyType, String keyLabel, String encryptKeyLabel,
                                 byte[] encryptedRND, byte[] encryptedRND1, byte[] encryptedRND2) throws ISecurityException{

        ClientConnection conn = null;

        try {

            conn = ClientEnv.getConnection("key");

            conn.addBytes(keyType.getBytes());
            conn.addBytes(keyLabel.getBytes());
            conn.addBytes(encryptKeyLabel.getBytes());

            // The reply holds four fields: field 1 is the encrypted key, returned at the end, and
            // fields 2 to 4 are copied into encryptedRND, encryptedRND1 and encryptedRND2.
            conn.execute(ISecurityAPI.OP_KEY_GEN_ENCRYPTEDKEY_WITH_RANDOM);

            //加密随机值
            byte[] rtrnTemp = null;

            rtrnTemp = conn.getBytes(2);
            // Copies byte by byte from index 0, and no length is reported back. A caller array
            // shorter than the field throws ArrayIndexOutOfBoundsException partway, while a longer
            // one keeps its old trailing bytes.
            for(int i = 0;i<rtrnTemp.length;i++){
                encryptedRND[i] = rtrnTemp[i];
            }

            rtrnTemp = conn.getBytes(3);
            for(int i = 0;i<rtrnTemp.length;i++){
                encryptedRND1[i] = rtrnTemp[i];
            }

            rtrnTemp = conn.getBytes(4);
            for(int i = 0;i<rtrnTemp.length;i++){
                encryptedRND2[i] = rtrnTemp[i];
            }

            //加密后的密钥
            return conn.getBytes(1);
        } finally {
           ClientEnv.returnConnection("key", conn);
        }

    }

    /**
     * Sends only the key type and label, then fills five caller arrays from reply fields 1 to 5 in
     * order: keyMac, akey, akeyMac, bkey, bkeyMac. Each array must be at least as long as its
     * field, and arrays filled earlier stay filled if a later copy throws.
     */
    public void genABCode(String keyType, String keyLabel,
                                 byte[] keyMac, byte[] akey, byte[] akeyMac,
                                 byte[] bkey, byte[] bkeyMac) throws
            ISecurityException {

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("key");

            conn.addBytes(keyType.getBytes());
            conn.addBytes(keyLabel.getBytes());

            conn.execute(ISecurityAPI.OP_KEY_GEN_AB_CODE);

            //密钥校检值
            byte[] rtrnTemp = null;

            rtrnTemp = conn.getBytes(1);
            for (int i = 0; i < rtrnTemp.length; i++) {
                keyMac[i] = rtrnTemp[i];
            }

            rtrnTemp = conn.getBytes(2);
            for (int i = 0; i < rtrnTemp.length; i++) {
                akey[i] = rtrnTemp[i];
            }

            rtrnTemp = conn.getBytes(3);
            for (int i = 0; i < rtrnTemp.length; i++) {
                akeyMac[i] = rtrnTemp[i];
            }

            rtrnTemp = conn.getBytes(4);
            for (int i = 0; i < rtrnTemp.length; i++) {
                bkey[i] = rtrnTemp[i];
            }

            rtrnTemp = conn.getBytes(5);
            for (int i = 0; i < rtrnTemp.length; i++) {
                bkeyMac[i] = rtrnTemp[i];
            }

            return;

        } finally {
            ClientEnv.returnConnection("key", conn);
        }

    }

    /**
     * 将一个以指定密钥加密的DES密钥加载到安全模块中，并返回加密后的随机值。
     *
     * @param keyType String 密钥类型
     * @param keyLabel String 待加载的密钥名称
     * @param encryptKeyLabel String 用于解密的密钥名称
     * @param encryptedValue byte[] 加密后的密钥值
     * @param encryptedRND byte[] 加密后的随机值
     * @param encryptedRND1 byte[] 返回加密后的随机值1
     * @param encryptedRND2 byte[] 返回加密后的随机值2
     * @throws ISecurityException
     */
    public void loadEncryptedDESKeyWithRandom(String keyType,String keyLabel,String encryptKeyLabel,
                                byte[] encryptedValue,byte[] encryptedRND,byte[] encryptedRND1,byte[] encryptedRND2)
    throws ISecurityException {

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("key");

            conn.addBytes(keyType.getBytes());
            conn.addBytes(keyLabel.getBytes());
            conn.addBytes(encryptKeyLabel.getBytes());
            conn.addBytes(encryptedValue);
            conn.addBytes(encryptedRND);

            // Five fields go out, with encryptedRND last. Reply fields 1 and 2 are copied into
            // encryptedRND1 and encryptedRND2, which must be large enough to hold them.
            conn.execute(ISecurityAPI.OP_KEY_LOAD_ENCRYPTEDKEY_WITH_RANDOM);

            //加密随机值
            byte[] rtrnTemp = null;

            rtrnTemp = conn.getBytes(1);
            for(int i = 0;i<rtrnTemp.length;i++){
                encryptedRND1[i] = rtrnTemp[i];
            }

            rtrnTemp = conn.getBytes(2);
            for(int i = 0;i<rtrnTemp.length;i++){
                encryptedRND2[i] = rtrnTemp[i];
            }

            return;

        } finally {
            ClientEnv.returnConnection("key", conn);
        }

    }

    /**
     * 产生一个随机密码。
     * 参数：
     *   pwdLength          待产生的密码长度。
     *   encryptKeyLabel    用于加密密码的密钥名称。
     *
     * 返回：
     *   encryptedPwd       密码加密值。
     *   sourcePwd          密码明文。
     */
    public void genPassword(int pwdLength,String encryptKeyLabel,
                             byte[] sourcePwd,byte[] encryptedPwd)
    throws ISecurityException {

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("key");

            // The password length is sent as decimal text. Reply field 1 goes into sourcePwd and
            // field 2 into encryptedPwd, so both arrays must be at least as long as what comes
            // back, and any unused tail bytes keep their earlier contents.
            conn.addBytes(String.valueOf(pwdLength).getBytes());
            conn.addBytes(encryptKeyLabel.getBytes());

            conn.execute(ISecurityAPI.OP_KEY_GEN_PASSWORD);

            byte[] rtrnTemp = null;

            rtrnTemp = conn.getBytes(1);
            for(int i = 0;i<rtrnTemp.length;i++){
                sourcePwd[i] = rtrnTemp[i];
            }

            rtrnTemp = conn.getBytes(2);
            for(int i = 0;i<rtrnTemp.length;i++){
                encryptedPwd[i] = rtrnTemp[i];
            }

            return;

        } finally {
            ClientEnv.returnConnection("key", conn);
        }
    }


/**
 * <p>验证数字签名。</p>
 *
 * @param keyData 验证密钥标识
 * @param signature 签名值
 * @param sourceData 源数据
 * @return 是否验签成功。
 * @exception com.syrorex.isecurityachn.ISecurityException
 * @throws ISecurityException
 */
public boolean verify(String keyData,byte[] signature,byte[] sourceData)
    throws ISecurityException{

        ClientConnection conn = null;
        try{

            conn = ClientEnv.getConnection("key");
            conn.addBytes(keyData.getBytes()); //验证密钥标识
            conn.addBytes(signature); //签名域
            conn.addBytes(sourceData); //源数据

            //Step 4. 发送数据到主机安全模块
            conn.execute(ISecurityAPI.OP_KEY_VERIFY);

            //Step 5. 分析输出的可变长数据区内容
             String result = new String(conn.getBytes(1));
             // new Boolean(String) is true only for the text "true" in any letter case. Any other
             // reply, including an error text, reads as false rather than throwing.
             boolean verResult = new Boolean(result).booleanValue();

            return verResult;
        }finally{
            ClientEnv.returnConnection("key",conn);
        }
    }

    /**
     * <p>根据分散数据离散得到分散密钥。</p>
     *
     * @param diversingData 分散数据
     * @param diversingKeyLabel 分散密钥名称
     * @param diversedKeyLength 分散密钥长度
     * @param diversedKey 分散后的密钥
     * @exception com.syrorex.isecurityachn.ISecurityException
     */
    public void keyDiverse(byte[] diversingData,String diversingKeyLabel,
                           int diversedKeyLength,byte[] diversedKey)
    throws ISecurityException{

        ClientConnection conn = null;
        try{

            conn = ClientEnv.getConnection("key");
            conn.addBytes(diversingData); //分散数据
            conn.addBytes(diversingKeyLabel.getBytes()); //分散密钥
            conn.addBytes(String.valueOf(diversedKeyLength).getBytes()); //分散后密钥长度



            //Step 4. 发送数据到主机安全模块
            conn.execute(ISecurityAPI.OP_KEY_KEYDIVERSE);

            byte[] returnValue = conn.getBytes(1);//分散后的密钥

            // Copies the whole reply into diversedKey from index 0. diversedKeyLength is only sent
            // to the module and does not limit this copy, so diversedKey must hold at least as
            // many bytes as are returned.
            System.arraycopy(returnValue, 0, diversedKey, 0, returnValue.length);


        }finally{
            ClientEnv.returnConnection("key",conn);
        }
    }

    /**
     * Builds the same request and makes the same copy as keyDiverse, but runs a different
     * operation code.
     */
    public void keyDiverseOdd(byte[] diversingData,String diversingKeyLabel,
                           int diversedKeyLength,byte[] diversedKey)
    throws ISecurityException{

        ClientConnection conn = null;
        try{

            conn = ClientEnv.getConnection("key");
            conn.addBytes(diversingData); //分散数据
            conn.addBytes(diversingKeyLabel.getBytes()); //分散密钥
            conn.addBytes(String.valueOf(diversedKeyLength).getBytes()); //分散后密钥长度



            //Step 4. 发送数据到主机安全模块
            conn.execute(ISecurityAPI.OP_KEY_KEYDIVERSE_ODD);

            byte[] returnValue = conn.getBytes(1);//分散后的密钥

            System.arraycopy(returnValue, 0, diversedKey, 0, returnValue.length);


        }finally{
            ClientEnv.returnConnection("key",conn);
        }
    }

//RSA签名，并记录操作日志
public byte[] rsaSign(String certB64,String method,byte[] dataContent)
                throws ISecurityException
    {
        // procStts becomes true only after the reply is read, so the log written in finally
        // records a call that throws as unsuccessful.
        boolean procStts = false;
        // Starts as an empty array so that the finally block still has a non-null value to encode
        // when the module call throws before a signature exists.
        byte[] signValue="".getBytes();
        //Step 2. 创建连接
        ClientConnection conn = null;
        try{
                conn = ClientEnv.getConnection("key");
                conn.addBytes(certB64.getBytes());
                conn.addBytes(method.getBytes());
                conn.addBytes(dataContent);
                conn.execute(ISecurityAPI.OP_KEY_RSA_SIGN);
                signValue = conn.getBytes(1);
                procStts = true;
        }finally{
                // The log entry is written on every path, success or failure, holding the data,
                // the certificate, the encoded signature and the outcome.
                OprtTxLog.write(dataContent,certB64,Base64.encode(signValue),
                        procStts,"Sign","");
                ClientEnv.returnConnection("key",conn);
        }
        return signValue;
    }

//RSA验签，并记录操作日志
    public boolean rsaVerify(String certB64,String method,
                             byte[] dataContent,byte[] signature) throws ISecurityException
    {
        boolean procStts = false;
        //Step 2. 创建连接
        ClientConnection conn = null;
        try{
                conn = ClientEnv.getConnection("key");
                conn.addBytes(certB64.getBytes());
                conn.addBytes(method.getBytes());
                conn.addBytes(dataContent);
                conn.addBytes(signature);
                conn.execute(ISecurityAPI.OP_KEY_RSA_VERIFY);
                String result = new String(conn.getBytes(1));
                // Uses the same text-to-boolean rule as verify: only "true" in any case counts as
                // success, and this one value is both logged and returned.
                procStts = new Boolean(result).booleanValue();
        }finally{
                // The signature supplied by the caller is what gets logged, not a reply value, so
                // it is encoded even when the module call fails.
                OprtTxLog.write(dataContent,certB64,Base64.encode(signature),
                        procStts,"Verify","");
                ClientEnv.returnConnection("key",conn);
        }
            return procStts;
    }

    /**
     * The public key travels as its serialized RSAKeyValue bytes. decryptByRSA instead names a
     * private key held in the module by its label.
     */
    public byte[] encryptByRSA(String encMethod,RSAKeyValue publicKey,
                               byte[] sourceData,int startPos,int length)
            throws ISecurityException
    {
        ClientConnection conn = null;
        try{
            conn = ClientEnv.getConnection("key");

            conn.addBytes(encMethod.getBytes());
            conn.addBytes(publicKey.getBytes());
            conn.addBytes(sourceData);
            conn.addBytes(String.valueOf(startPos).getBytes());
            conn.addBytes(String.valueOf(length).getBytes());

            conn.execute(ISecurityAPI.OP_KEY_ENCRYPT_BYRSA);
            byte[] encryptResult = conn.getBytes(1);
        return encryptResult;
        }finally{
            ClientEnv.returnConnection("key",conn);
        }

    }

    public byte[] decryptByRSA(String decMethod,String privateKeyLabel,
                               byte[] encryptedData,int startPos,int length)
            throws ISecurityException
    {
        ClientConnection conn = null;
        try{
            conn = ClientEnv.getConnection("key");
            conn.addBytes(decMethod.getBytes());
            conn.addBytes(privateKeyLabel.getBytes());
            conn.addBytes(encryptedData);
            conn.addBytes(String.valueOf(startPos).getBytes());
            conn.addBytes(String.valueOf(length).getBytes());
            conn.execute(ISecurityAPI.OP_KEY_DECRYPT_BYRSA);
            byte[] decryptResult = conn.getBytes(1);
            return decryptResult;
        }finally{
            ClientEnv.returnConnection("key",conn);
        }

    }

    //使用指定的密钥值加密数据
    public byte[] encryptByExplictKey(String encMethod,byte[] keyValue,
                                      byte[] sourceData,int startPos,int length)
            throws ISecurityException
    {
         // Sends the raw key bytes in the second field where encrypt sends a label, so the key
         // value itself goes to the module on every call.
         ClientConnection conn = null;
        try{

            conn = ClientEnv.getConnection("key");
            conn.addBytes(encMethod.getBytes()); //加密算法
            conn.addBytes(keyValue);
            conn.addBytes(sourceData); //加密原文
            conn.addBytes(String.valueOf(startPos).getBytes()); //加密开始位置
            conn.addBytes(String.valueOf(length).getBytes());//加密长度

            //Step 4. 发送数据到主机安全模块
            conn.execute(ISecurityAPI.OP_KEY_ENCRYPT_BYEXPLICTKEY);

            //Step 5. 分析输出的可变长数据区内容
            byte[] retBytes = conn.getBytes(1); //加密结果
            return retBytes;
        }finally{
            ClientEnv.returnConnection("key",conn);
        }
    }
//使用指定的密钥值解密数据
public byte[] decryptByExplictKey(String decMethod,byte[] keyValue,
                                  byte[] encryptedData,int startPos,int length)
        throws ISecurityException
{
     // Mirrors encryptByExplictKey with the same field layout, under the decrypt operation code.
     ClientConnection conn = null;
    try{

        conn = ClientEnv.getConnection("key");
        conn.addBytes(decMethod.getBytes()); //解密算法
        conn.addBytes(keyValue);
        conn.addBytes(encryptedData); //密文
        conn.addBytes(String.valueOf(startPos).getBytes()); //解密开始位置
        conn.addBytes(String.valueOf(length).getBytes());//解密长度

        //Step 4. 发送数据到主机安全模块
        conn.execute(ISecurityAPI.OP_KEY_DECRYPT_BYEXPLICTKEY);

        //Step 5. 分析输出的可变长数据区内容
        byte[] retBytes = conn.getBytes(1); //解密结果
        return retBytes;
    }finally{
        ClientEnv.returnConnection("key",conn);
    }
}



/**
 * <p>使用指定的密钥值加密数据，填充模式为PKCS5</p>
 *
 * @param encMethod String
 * @param keyValue byte[]
 * @param sourceData byte[]
 * @param startPos int
 * @param length int
 * @return byte[]
 */
public byte[] encryptByExplictKeyPKCS5(String encMethod, byte[] keyValue, byte[] sourceData,
                                       int startPos, int length) throws
        ISecurityException {
    // Uses the same field layout as encryptByExplictKey; only the operation code differs.
    ClientConnection conn = null;
    try {

        conn = ClientEnv.getConnection("key");
        conn.addBytes(encMethod.getBytes()); //加密算法
        conn.addBytes(keyValue);
        conn.addBytes(sourceData); //加密原文
        conn.addBytes(String.valueOf(startPos).getBytes()); //加密开始位置
        conn.addBytes(String.valueOf(length).getBytes());//加密长度

        //Step 4. 发送数据到主机安全模块
        conn.execute(ISecurityAPI.OP_KEY_ENCRYPT_BYEXPLICTKEY_PKCS5);

        //Step 5. 分析输出的可变长数据区内容
        byte[] retBytes = conn.getBytes(1); //加密结果
        return retBytes;
    }
    finally {
        ClientEnv.returnConnection("key", conn);
    }

}

/**
 * <p>使用指定的密钥值解密数据，填充模式为PKCS5</p>
 *
 * @param decMethod String
 * @param keyValue byte[]
 * @param encryptedData byte[]
 * @param startPos int
 * @param length int
 * @return byte[]
 */
public byte[] decryptByExplictKeyPKCS5(String decMethod, byte[] keyValue, byte[] encryptedData,
                                       int startPos, int length) throws
        ISecurityException {
    ClientConnection conn = null;
    try {

        conn = ClientEnv.getConnection("key");
        conn.addBytes(decMethod.getBytes()); //解密算法
        conn.addBytes(keyValue);
        conn.addBytes(encryptedData); //密文
        conn.addBytes(String.valueOf(startPos).getBytes()); //解密开始位置
        conn.addBytes(String.valueOf(length).getBytes());//解密长度
        //Step 4. 发送数据到主机安全模块
        conn.execute(ISecurityAPI.OP_KEY_DECRYPT_BYEXPLICTKEY_PKCS5);

        //Step 5. 分析输出的可变长数据区内容
        byte[] retBytes = conn.getBytes(1); //解密结果
        return retBytes;
    }
    finally {
        ClientEnv.returnConnection("key", conn);
    }

}


//使用指定密钥生成数据校检
public byte[] dataMACByExplictKey(String macMethod,byte[] keyValue,byte[] icv,
                                  byte[] sourceData,int startPos,int length)
        throws ISecurityException
{
    // Uses the same six-field layout as dataMAC, but with the key bytes in place of a key label.
    ClientConnection conn = null;
    try {

        conn = ClientEnv.getConnection("key");
        conn.addBytes(macMethod.getBytes()); //校检算法
        conn.addBytes(keyValue); //输入密钥
        conn.addBytes(icv);
        conn.addBytes(sourceData);
        conn.addBytes(String.valueOf(startPos).getBytes()); //开始位置
        conn.addBytes(String.valueOf(length).getBytes());//长度

        //Step 4. 发送数据到主机安全模块
        conn.execute(ISecurityAPI.OP_KEY_MAC_BYEXPLICTKEY);

        //Step 5. 分析输出的可变长数据区内容
        byte[] retBytes = conn.getBytes(1); //校检结果
        return retBytes;
    }
    finally {
        ClientEnv.returnConnection("key", conn);
    }
}



}
