/*
 * Loads the isecachn resource bundle once, when the class is initialized, and for each enabled
 * server (cert, key, sec, tcpip, plus a list of key_backup servers) builds a ClientPool. It then
 * proves the client's identity with a challenge exchange over one pooled connection. A pool whose
 * setup or challenge fails is left null, and the matching hasDone flag records that the challenge
 * itself was rejected, so later lookups can report the cause. Callers borrow connections with
 * getConnection or getKeyBackupConnection and must hand each back through returnConnection or
 * returnKeyBackupConnection with the same server name or index. close shuts down every pool that
 * was built.
 */
package com.syrorex.isecurityachn.client;

import com.syrorex.isecurityachn.ISecurityAPI;
import com.syrorex.isecurityachn.ISecurityException;
import com.syrorex.isecurityachn.ISecurityOperationException;
import com.syrorex.isecurityachn.SecurityUtil;
import com.syrorex.isecurityachn.util.Des;

import java.security.SecureRandom;
import java.util.ResourceBundle;

/**
 * 用來建立與eSecurity Server之間網路連線之環境類別。<br/>
 * 於static初始化時依isecachn設定檔建立cert、key、key_backup、sec、tcpip各伺服器之連接池，
 * 並與伺服器進行challenge response認證。<br/>
 * 其他類別透過getConnection與returnConnection方法進行連線的取得與歸還。<br/>
 */
public class ClientEnv
{
    /**
     * VERSION is sent to the server as the last field of the challenge message, so changing it
     * changes what every server receives at startup.
     */
    public static final String VERSION      = "0.93";   // iSecurity相關API ClientEnv.java 版本代碼
    public static final String FILE_VERSION = " 5.10.28";   // iSecurity相關API ClientEnv.java 修改日期

    /** 設定檔名稱 */
    public static final String PROPERTIES_NAME = "isecachn";

    /** Cert Server的連接池物件 */
    private static ClientPool connPoolCertServer = null;
    /** Key Server的連接池物件 */
    private static ClientPool connPoolKeyServer  = null;
    /** Sec Server的連接池物件 */
    private static ClientPool connPoolSecServer = null;
    /** Tcpip Server的連接池物件 */
    private static ClientPool connPoolTcpIpServer = null;

    /** Key Backup Server list */
    private static KeyBackupPool keyBackupPool = null;

    /** Key Backup active flag */
    private static boolean isKeyBackup = false;

    /** WrappingKeyLabel */
    private static String keyBackupWrappingKeyLabel = "";

    /** WrappingKeyAlgorithm */
    private static String keyBackupWrappingAlgorithm = "";

    /** Cert Server isOK */
    private static boolean isOK_cert = false;
    /** Key Server isOK */
    private static boolean isOK_key  = false;
    /** Key Backup Server isOK */
    private static boolean isOK_key_backup  = false;
    /** Sec Server isOK */
    private static boolean isOK_sec  = false;
    /** Tcpip Server isOK */
    private static boolean isOK_tcpip  = false;

    /** Cert Server hasDone */
    private static boolean hasDone_cert = false;
    /** Key Server hasDone */
    private static boolean hasDone_key  = false;
    /** Key Backup Server hasDone */
    private static boolean hasDone_key_backup  = false;
    /** Sec Server hasDone */
    private static boolean hasDone_sec  = false;
    /** Tcpip Server hasDone */
    private static boolean hasDone_tcpip  = false;

    /** 是否寫入交易紀錄 */
    public static boolean isWriteTxLog = true;
    /** 連線至伺服器之帳號 */
    private static String sAPI_ID = "";

    /** challenge response 亂數來源 */
    private static final SecureRandom secureRandom = new SecureRandom();

    /*
     * 連接池初始化
     */
    static {
        // The bundle is looked up by name; if isecachn cannot be found, getBundle throws
        // MissingResourceException and, being outside any try, class initialization fails.
        ResourceBundle resBundle = ResourceBundle.getBundle   (PROPERTIES_NAME);
        try {
            // server.txlog is optional: any value other than TRUE (case-insensitive) turns logging
            // off, while a missing key is caught and leaves the default true.
            if (!resBundle.getString("server.txlog").equalsIgnoreCase("TRUE")) {
                isWriteTxLog = false;
            }
        } catch (Exception ex) {
            System.out.println("can't get WRITE TX LOG setting, deafult true");
        }
        // set client account connect to Server
        sAPI_ID = resBundle.getString("server.connect.id");

        ResourceBundle resCertBundle = ResourceBundle.getBundle   (PROPERTIES_NAME);
        // The start flag and numeric settings below are read outside the try, so a missing key or
        // a non-numeric value aborts class initialization, whereas any failure inside the try only
        // leaves this pool null.
        if ( resCertBundle.getString("server.cert.start").equalsIgnoreCase("TRUE") ) {
          String ip             = resCertBundle.getString("server.cert.ipAddress");
          int port              = Integer.parseInt( resCertBundle.getString("server.cert.listenPort") );
          int sec               = Integer.parseInt( resCertBundle.getString("server.cert.soTimeoutSec") );
          int max               = Integer.parseInt( resCertBundle.getString("socket.cert.maxConnections") );
          int ini               = Integer.parseInt( resCertBundle.getString("socket.cert.iniConnections") );
          int inc               = Integer.parseInt( resCertBundle.getString("socket.cert.incConnections") );
          try {
            // soTimeoutSec is configured in seconds and ClientPool takes milliseconds, e.g. 30
            // becomes 30000.
            connPoolCertServer = new ClientPool(ip,port,(1000*sec),max,ini,inc,sAPI_ID);
             // isOK_cert is set only by challengeResponse, so on this pass it is still false and
             // the challenge runs.
             if (!isOK_cert) {
                 if (connPoolCertServer == null) throw new ISecurityException ("i-Security cert server was not connected !");
                // On rejection the pool is closed and hasDone_cert is set before throwing, so
                // getConnection can later report a challenge failure rather than a plain
                // connection failure.
                if (!challengeResponse(connPoolCertServer, resCertBundle, "cert"))
                {
                    hasDone_cert = true;
                    connPoolCertServer.close();
                    throw new ISecurityException ("Challenge response with i-Security cert server fail !");
                }
            }
          } catch(Exception ex) {
              System.out.println(ex.toString());
              // A null field is what getConnection checks to refuse requests for this server.
              connPoolCertServer = null;
          }
        } // end if

        ResourceBundle resKeyBundle = ResourceBundle.getBundle(PROPERTIES_NAME);
        // Same sequence as the cert server, using the key settings and hasDone_key.
        if (resKeyBundle.getString("server.key.start").equalsIgnoreCase("TRUE") )
        {
            String ip = resKeyBundle.getString("server.key.ipAddress");
            int port = Integer.parseInt(resKeyBundle.getString("server.key.listenPort"));
            int sec = Integer.parseInt(resKeyBundle.getString("server.key.soTimeoutSec"));
            int max = Integer.parseInt(resKeyBundle.getString("socket.key.maxConnections"));
            int ini = Integer.parseInt(resKeyBundle.getString("socket.key.iniConnections"));
            int inc = Integer.parseInt(resKeyBundle.getString("socket.key.incConnections"));
            try
            {
                connPoolKeyServer = new ClientPool(ip, port, (1000 * sec), max, ini, inc, sAPI_ID);
                if (!isOK_key) {
                     if (connPoolKeyServer == null) throw new ISecurityException ("i-Security key server was not connected !");
                     if (!challengeResponse(connPoolKeyServer, resKeyBundle, "key"))
                     {
                         hasDone_key = true;
                         connPoolKeyServer.close();
                         throw new ISecurityException("Challenge response with i-Security key server fail !");
                     }
                 }
            }
            catch (Exception ex)
            {
                System.out.println(ex.toString());
                connPoolKeyServer = null;
            }
        } // end if

        ResourceBundle resKeyBundleConfig = ResourceBundle.getBundle(PROPERTIES_NAME);

        // Backup servers are set up only when the key server is also enabled; isKeyBackup becomes
        // true here whether or not any backup pool then connects.
        if (resKeyBundleConfig.getString("server.key.start").equalsIgnoreCase("TRUE") && resKeyBundleConfig.getString("server.key_backup.start").equalsIgnoreCase("TRUE") )
        {
            keyBackupPool = new KeyBackupPool();
            ClientPool connPoolKeyBackUpServer;
            isKeyBackup = true;
            String ip;
            int port;
            int sec;
            int max;
            int ini;
            int inc;
            keyBackupWrappingKeyLabel = resKeyBundleConfig.getString("server.key_backup.wrapingkey.label");
            keyBackupWrappingAlgorithm = resKeyBundleConfig.getString("server.key_backup.wrapingkey.algorithm");
            // server.key_backup.list names further resource bundles separated by semicolons, each
            // holding the address and pool settings of one backup server, e.g. "kb1;kb2" loads
            // bundles kb1 and kb2 and yields indexes 0 and 1.
            String serveList = resKeyBundleConfig.getString("server.key_backup.list");
            String[] serverLists = serveList.split(";");
            // The whole loop shares one try, so a failure on any listed server discards the entire
            // backup pool, including servers that already passed.
            try {
                for(int i=0;i<serverLists.length;i++)
                {
                    System.out.println("ClientEnv read("+serverLists[i]+") config");
                // Each list entry is loaded as its own bundle base name, separate from isecachn.
                ResourceBundle resKeyBackupBundle = ResourceBundle.getBundle(serverLists[i]);

                ip = resKeyBackupBundle.getString("server.key_backup.ipAddress");
                port = Integer.parseInt(resKeyBackupBundle.getString("server.key_backup.listenPort"));
                sec = Integer.parseInt(resKeyBackupBundle.getString("server.key_backup.soTimeoutSec"));
                max = Integer.parseInt(resKeyBackupBundle.getString("socket.key_backup.maxConnections"));
                ini = Integer.parseInt(resKeyBackupBundle.getString("socket.key_backup.iniConnections"));
                inc = Integer.parseInt(resKeyBackupBundle.getString("socket.key_backup.incConnections"));


                connPoolKeyBackUpServer = new ClientPool(ip, port, (1000 * sec), max, ini, inc, sAPI_ID);
                // The challenge credentials come from the main isecachn bundle, not the per-server
                // bundle, so every backup server is checked with the same id and password.
                if (!challengeResponse(connPoolKeyBackUpServer, resKeyBundleConfig, "key_backup"))
                {
                    // hasDone_key_backup makes getKeyBackupServerSize and getKeyBackupConnection
                    // report a challenge failure instead of a plain connection failure.
                    hasDone_key_backup = true;
                    connPoolKeyBackUpServer.close();
                    throw new ISecurityException("Challenge response with key_backup server fail !");
                }
                // Pools are added in list order, which fixes the index used by
                // getKeyBackupConnection and returnKeyBackupConnection.
                keyBackupPool.add(connPoolKeyBackUpServer);
                }
            }
            catch(Exception ex)
            {
                System.out.println(ex.toString());
                // Closing here shuts the pools of the servers added before the failing one.
                if(keyBackupPool != null)
                    keyBackupPool.close();
                keyBackupPool = null;
            }
        } // end if

        ResourceBundle resSecBundle = ResourceBundle.getBundle(PROPERTIES_NAME);
        // The sec server follows the same steps with its own settings and hasDone_sec.
        if (resSecBundle.getString("server.sec.start").equalsIgnoreCase("TRUE") )
        {
            String ip = resSecBundle.getString("server.sec.ipAddress");
            int port = Integer.parseInt(resSecBundle.getString("server.sec.listenPort"));
            int sec = Integer.parseInt(resSecBundle.getString("server.sec.soTimeoutSec"));
            int max = Integer.parseInt(resSecBundle.getString("socket.sec.maxConnections"));
            int ini = Integer.parseInt(resSecBundle.getString("socket.sec.iniConnections"));
            int inc = Integer.parseInt(resSecBundle.getString("socket.sec.incConnections"));
            try
            {
                connPoolSecServer = new ClientPool(ip, port, (1000 * sec), max, ini, inc, sAPI_ID);
                if (!isOK_sec) {
                     if (connPoolSecServer == null) throw new ISecurityException ("i-Security sec server was not connected !");
                     if (!challengeResponse(connPoolSecServer, resSecBundle, "sec"))
                     {
                         hasDone_sec = true;
                         connPoolSecServer.close();
                         throw new ISecurityException("Challenge response with i-Security sec server fail !");
                     }
                 }
            }
            catch (Exception ex)
            {
                System.out.println(ex.toString());
                connPoolSecServer = null;
            }
        } // end if

        ResourceBundle resTcpipBundle = ResourceBundle.getBundle(PROPERTIES_NAME);
        // Unlike the other servers, server.tcpip.start is optional: a missing key keeps the
        // default FALSE and the tcpip pool is skipped.
        String tcpipStart = "FALSE";
        try
        {
            tcpipStart = resTcpipBundle.getString("server.tcpip.start");
        }
        catch(Exception ex)
        {

        }
        if (tcpipStart.equalsIgnoreCase("TRUE") )
        {
            String ip = resTcpipBundle.getString("server.tcpip.ipAddress");
            int port = Integer.parseInt(resTcpipBundle.getString("server.tcpip.listenPort"));
            int sec = Integer.parseInt(resTcpipBundle.getString("server.tcpip.soTimeoutSec"));
            int max = Integer.parseInt(resTcpipBundle.getString("socket.tcpip.maxConnections"));
            int ini = Integer.parseInt(resTcpipBundle.getString("socket.tcpip.iniConnections"));
            int inc = Integer.parseInt(resTcpipBundle.getString("socket.tcpip.incConnections"));
            try
            {
                connPoolTcpIpServer = new ClientPool(ip, port, (1000 * sec), max, ini, inc, sAPI_ID);
                if (!isOK_tcpip) {
                     if (connPoolTcpIpServer == null) throw new ISecurityException ("i-Security tcpip server was not connected !");
                     if (!challengeResponse(connPoolTcpIpServer, resTcpipBundle, "tcpip"))
                     {
                         hasDone_tcpip = true;
                         connPoolTcpIpServer.close();
                         throw new ISecurityException("Challenge response with i-Security tcpip server fail !");
                     }
                 }
            }
            catch (Exception ex)
            {
                System.out.println(ex.toString());
                connPoolTcpIpServer = null;
            }
        } // end if
    } // end static

    /**
     * 從連接池中取得建立網路連線之物件
     * @param server (String)連接池設定名稱("key","cert","sec","tcpip")
     * @return 連線物件
     * @exception ISecurityException 自訂例外
     */
    public static ClientConnection getConnection(String server) throws ISecurityException
    {
        // Names are matched case-insensitively; a pool that was never built or failed setup is
        // null, and the hasDone flag separates a rejected challenge from other failures.
        if (server.equalsIgnoreCase("cert") ) {
            if (connPoolCertServer==null && hasDone_cert) throw new ISecurityException ("i-Security cert server was not connected ! (Challenge response fail)");
            if (connPoolCertServer==null) throw new ISecurityException ("i-Security cert server was not connected !");
            // The pool itself still throws if it has been closed or has reached its connection
            // limit with none idle.
            return connPoolCertServer.getConnection();
        }

        if (server.equalsIgnoreCase("key") ) {
            if (connPoolKeyServer==null && hasDone_key) throw new ISecurityException ("i-Security key server was not connected ! (Challenge response fail)");
            if (connPoolKeyServer==null) throw new ISecurityException ("i-Security key server was not connected !");
            return connPoolKeyServer.getConnection();
        }

        if (server.equalsIgnoreCase("sec") ) {
            if (connPoolSecServer==null && hasDone_sec) throw new ISecurityException ("i-Security sec server was not connected ! (Challenge response fail)");
            if (connPoolSecServer==null) throw new ISecurityException ("i-Security sec server was not connected !");
            return connPoolSecServer.getConnection();
        }

        if (server.equalsIgnoreCase("tcpip") ) {
            if (connPoolTcpIpServer==null && hasDone_tcpip) throw new ISecurityException ("i-Security tcpip server was not connected ! (Challenge response fail)");
            if (connPoolTcpIpServer==null) throw new ISecurityException ("i-Security tcpip server was not connected !");
            return connPoolTcpIpServer.getConnection();
        }

        // Any other name, including key_backup, ends here; backup servers are reached through
        // getKeyBackupConnection.
        throw new ISecurityException ("No such server is defined !");
    }

    /**
     * 將連線物件歸還或釋放至連接池中
     * @param server (String)連接池設定名稱("key","cert","sec","tcpip")
     * @param conn 連線物件
     */
    public static void returnConnection(String server, ClientConnection conn)
    {
        // A connection must go back under the same name it was borrowed with; an unknown name or a
        // null pool ends the call silently and leaves the connection untouched.
        if (server.equalsIgnoreCase("cert") ) {
            if (connPoolCertServer==null) return;
            connPoolCertServer.returnConnection(conn);
        }

        if (server.equalsIgnoreCase("key") ) {
            if (connPoolKeyServer==null) return;
            connPoolKeyServer.returnConnection(conn);
        }

        if (server.equalsIgnoreCase("sec") ) {
            if (connPoolSecServer==null) return;
            connPoolSecServer.returnConnection(conn);
        }

        if (server.equalsIgnoreCase("tcpip") ) {
            if (connPoolTcpIpServer==null) return;
            connPoolTcpIpServer.returnConnection(conn);
        }

        return;
    }

    /**
     * 將連線之網路連線中斷
     */
    protected void finalize() throws Throwable
    {
        // The pools are static, so finalizing any ClientEnv instance closes the pools shared by
        // the whole class.
        close();
        super.finalize();
    }

    /**
     * 透過連接池對伺服器進行通訊，交換驗證的動作
     * @param pool (ClientPool)連線池設定物件
     * @param bundle (ResourceBundle)連線池設定資源物件
     * @param server (String)連接池設定名稱("key","cert","key_backup","sec","tcpip")
     * @return 連線結果
     * @exception ISecurityException 自訂例外
     */
    private static boolean challengeResponse(ClientPool pool, ResourceBundle bundle, String server) throws ISecurityException
    {
        ClientConnection conn = null;
        String id             = null;
        String enc            = null;
        String random         = null;
        byte[] bPswd          = null;
        // Receives the 16-byte key derived from the password below.
        byte[] key            = new byte[16];
        boolean isOK          = false;

        id = bundle.getString("server.connect.id");
        // The password is trimmed and converted with the platform default charset before being
        // used as key material.
        bPswd = bundle.getString("server.connect.pswd").trim().getBytes();
        // 密碼取前16 bytes作為金鑰，不足補0
        if (bPswd.length >= 16) {
            // For example, a 10-byte password fills key[0..9] and zeros key[10..15], while a
            // 20-byte one keeps only its first 16 bytes.
            for (int i=0; i<16; i++) key[i] = bPswd[i];
        } else {
            for (int i=0; i<bPswd.length; i++) key[i] = bPswd[i];
            for (int i=bPswd.length; i<16; i++) key[i] = 0x00;
        }
        // nextDouble is in [0,1), so the product is in [0,10) and its text starts with one digit
        // and a dot; for 3.14159265358 the first eight characters give "3.141592".
        random = String.valueOf(secureRandom.nextDouble()*10).substring(0,8);
        // The challenge is encrypted with the password-derived key and hex-encoded; only this
        // ciphertext, not the password, goes on the wire.
        enc = new String(SecurityUtil.bin2Hex(Des.encrypt(key, random.getBytes())));
        try {
            conn = pool.getConnection();
            // Fields are sent in a fixed order: id, plaintext random, its hex ciphertext, then
            // VERSION.
            conn.addBytes(id.getBytes());
            conn.addBytes(random.getBytes());
            conn.addBytes(enc.getBytes());
            conn.addBytes( VERSION.getBytes() );
            conn.execute(ISecurityAPI.OP_CHALLENGE_RESPONSE);
            // The reply field is parsed by Boolean, so only the text true, in any case, counts as
            // success and any other reply gives false.
            isOK = new Boolean(new String(conn.getBytes(1))).booleanValue();
            // Stores the result in the per-server flag for the name passed in; an unmatched name
            // only affects the return value.
            if (server.equalsIgnoreCase("cert")) isOK_cert = isOK;
            if (server.equalsIgnoreCase("key")) isOK_key = isOK;
            if (server.equalsIgnoreCase("key_backup")) isOK_key_backup = isOK;
            if (server.equalsIgnoreCase("sec")) isOK_sec = isOK;
            if (server.equalsIgnoreCase("tcpip")) isOK_tcpip = isOK;
            return isOK;
        } catch(Exception ex) {
            return isOK;
        } finally {
            // conn is still null if getConnection threw; ClientPool.returnConnection ignores null,
            // so this finally block then does nothing.
            pool.returnConnection(conn);
        }
    } // end challengeResponse

    /**
     * 關閉所有連接池
     */
    public static void close()
    {
        // The fields stay non-null after closing, so a later getConnection reaches the closed
        // pool, which throws its not-initial message.
        if (connPoolCertServer != null) {
            connPoolCertServer.close();
        }

        if (connPoolKeyServer != null) {
            connPoolKeyServer.close();
        }

        if (connPoolSecServer != null) {
            connPoolSecServer.close();
        }

        if (connPoolTcpIpServer != null) {
            connPoolTcpIpServer.close();
        }

        if(keyBackupPool != null)
            keyBackupPool.close();
    }

    /**
     * Reports that backup was configured together with the key server; getKeyBackupServerSize
     * shows whether the backup pools actually came up.
     */
    public static boolean isKeyBackupActive()
    {
        return isKeyBackup;
    }

    public static String getKeyBackupWrappingKeyLabel()
    {
        return keyBackupWrappingKeyLabel;
    }

    public static String getKeyBackupWrappingAlgorithm()
    {
        return keyBackupWrappingAlgorithm;
    }

    /**
     * Throws instead of returning 0 when setup failed, with hasDone_key_backup choosing the
     * message.
     */
    public static int getKeyBackupServerSize() throws ISecurityException
    {
        if(keyBackupPool == null)
        {
            if(hasDone_key_backup) throw new ISecurityException("key_backup server was not connected ! (Challenge response fail)");
            throw new ISecurityException("i-Security key_backup server was not connected !");
        }
        else
            return keyBackupPool.getSize();
    }

    /**
     * The index is the position in server.key_backup.list; an index at or above the size makes
     * KeyBackupPool throw, and the connection must go back through returnKeyBackupConnection with
     * the same index.
     */
    public static ClientConnection getKeyBackupConnection(int index)throws ISecurityException
    {
        if(keyBackupPool == null)
        {
            if(hasDone_key_backup) throw new ISecurityException("key_backup server was not connected ! (Challenge response fail)");
            throw new ISecurityException("i-Security key_backup server was not connected !");
        }
        else
        {
            // After close() the list still holds the closed pools, whose getConnection then
            // throws.
            ClientPool cp = keyBackupPool.getKeyBackupServerPool(index);
            ClientConnection cc = cp.getConnection();
            return cc;
        }
    }

    /**
     * With a null pool or a bad index the call only returns or logs, so the connection is then
     * neither pooled nor closed.
     */
    public static void returnKeyBackupConnection(int index ,ClientConnection conn)
    {
        if(keyBackupPool == null) return;
        else
        {
            try
            {
                ClientPool cp = keyBackupPool.getKeyBackupServerPool(index);
                cp.returnConnection(conn);
            }
            catch(ISecurityOperationException ex)
            {
                System.out.println("returnKeyBackupConnection ex:"+ex);
            }
        }
    }
}
