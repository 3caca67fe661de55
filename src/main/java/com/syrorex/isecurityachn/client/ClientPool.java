/*
 * Keeps a table of live connections to one server, each mapped to a Boolean in-use flag, lending
 * idle ones through getConnection and taking them back through returnConnection. The constructor
 * opens the initial connections at once; more are opened on demand in steps of inc, never beyond
 * max. When pool.check.IntervalMin in the isecurity bundle is above zero, the object also runs as
 * its own thread that periodically verifies idle connections and reconnects broken ones. close
 * closes all connections, empties the table and stops that thread, after which the pool refuses to
 * lend.
 */
package com.syrorex.isecurityachn.client;

import com.syrorex.isecurityachn.ISecurityException;
import com.syrorex.isecurityachn.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * 網路連接池實作之類別。<br/>
 * 該類別於系統內部使用，除了做初始化設定外，提供透過getConnection傳回，
 * 並透過returnConnection歸還連線池中可重複使用的網路連線。<br/><br>
 * <pre>
 * 其中初始化設定參數有下列：<br/>
 *      <b>ip</b>          <br/>
 *      <b>port</b>        <br/>
 *      <b>tomsec</b>      <br/>
 *      <b>max</b>         <br/>
 *      <b>ini</b>         <br/>
 *      <b>inc</b>         <br/>
 *      <b>apiID</b>
 *      <br/>
 * </pre>
 */
public class ClientPool extends Thread {

    private static final String CLIENT_POOL_NOT_INIT     = "eSecurity connection pool not initial !";
    private static final String CLIENT_POOL_MAX_LIMIT    = "eSecurity connection pool reach max limit !";


    /**
     * Keys are ClientConnection objects; values are Boolean.TRUE while lent and Boolean.FALSE
     * while idle, compared by reference, so only these two constants may be stored.
     */
    private Hashtable connectionPool = null;
    /**
     * Count of connections opened so far, compared against maxConnections; close does not reset
     * it, init does.
     */
    private int bldConnections       = 0;
    private int maxConnections       = 3;
    private int iniConnections       = 1;
    private int incConnections       = 1;
    private String serverIP          = "localhost";
    private int serverPort           = 5000;
    private int socketTimeOut        = 3000;

    /**
     * Minutes between background checks; 0, or an unreadable setting, leaves the checker thread
     * unstarted.
     */
    private static int checkPoolInterval = 0;
    private Log log           = new Log("isec-pool","ClientPool");
    private String apiID = "";

    static {
        checkPoolInterval = 0;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("isecurity");
            // A missing isecurity bundle, a missing key or a non-numeric value falls into the
            // catch and leaves the interval at 0.
            checkPoolInterval = Integer.parseInt( bundle.getString("pool.check.IntervalMin") );
        } catch(Exception ex) {
            checkPoolInterval = 0;
        }
    }
    /**
     * 建立網路連線池
     * @param ip Socket IP位址
     * @param port Socket 連接埠
     * @param tomsec Socket Timeout毫秒
     * @param max 連接池最大連線數
     * @param ini 連接池預設連線數
     * @param inc  連接池可增加連線數
     * @param apiID 連線帳號
     * @throws ISecurityException 自訂例外
     */
    public ClientPool(String ip, int port, int tomsec, int max, int ini, int inc, String apiID) throws ISecurityException {

        serverIP       = ip;
        serverPort     = port;
        socketTimeOut  = tomsec;
        maxConnections = max;
        iniConnections = ini;
        incConnections = inc;
        this.apiID = apiID;


        // Because init runs here, a constructed pool already holds its initial connections, or the
        // constructor has thrown.
        init();



    }

    /**
     * 初始化連接池
     * @exception ISecurityException 自訂例外
     */
    public void init() throws ISecurityException {
        // A repeated call on a live pool does nothing.
        if (connectionPool != null) return;

        try {
            // Hashtable's second argument is its float load factor, so inc doubles as it;
            // Hashtable rejects a value of 0 or less with IllegalArgumentException, which the
            // catch turns into ISecurityException.
            connectionPool = new Hashtable(iniConnections, incConnections);
            bldConnections = 0;
            ClientConnection conn = null;
            // Opens min(ini, max) connections, e.g. ini 5 with max 3 opens 3.
            for (int i=0; ((i<iniConnections) && (bldConnections<maxConnections)); i++) {
                conn = new ClientConnection(serverIP, serverPort, socketTimeOut, apiID);
                connectionPool.put(conn, Boolean.FALSE);
                bldConnections++;
            }
        } catch (Exception ex) {
            // Connections opened before the failure are closed, then only the cause's message is
            // rethrown.
            close();
            throw new ISecurityException (ex.getMessage());
        }
        // The checker thread starts only after the initial connections exist.
        if (checkPoolInterval > 0) this.start();
    }

    /**
     * 釋放網路連線池
     */
    public synchronized void close() {
        if (connectionPool == null) return;
        // Connections still lent out are closed too, so callers holding them lose their socket.
        Enumeration conns = connectionPool.keys();
        while (conns.hasMoreElements()) {
            ClientConnection conn = (ClientConnection)conns.nextElement();
            conn.close();
        }
        connectionPool.clear();
        connectionPool = null;
        // Interrupting wakes the checker from its sleep; it then finds the table null and exits.
        interrupt();
    }

    /**
     * 釋放網路連線池
     * @exception Throwable 自訂例外
     */
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * 從連接池取得網路連線物件
     * @return 網路連線物件
     * @exception ISecurityException 自訂例外
     */
    public ClientConnection getConnection() throws ISecurityException {
        synchronized (this) {
        // A closed or failed pool has a null table and refuses every request.
        if (connectionPool == null) throw new ISecurityException(CLIENT_POOL_NOT_INIT);
        Enumeration conns = connectionPool.keys();
        while (conns.hasMoreElements()) {
            ClientConnection conn = (ClientConnection)conns.nextElement();
            Boolean b = (Boolean)connectionPool.get(conn);
            // The first idle connection found is marked lent and cleared before it is handed out;
            // Hashtable does not enumerate in insertion order.
            if (b == Boolean.FALSE) {
                connectionPool.put(conn,Boolean.TRUE);
                conn.clearParameters();
                return conn;
            }
        }
        // At the limit with none idle, the caller gets an exception instead of waiting.
        if (bldConnections >= maxConnections) throw new ISecurityException(CLIENT_POOL_MAX_LIMIT);
        ClientConnection conn = null;
        // Example: max 4, 3 built and inc 2 open only one new connection, since the loop stops
        // once the count reaches the maximum.
        for (int i=0; ((i<incConnections) && (bldConnections<maxConnections)); i++) {
            conn = new ClientConnection(serverIP, serverPort, socketTimeOut, apiID);
            connectionPool.put(conn, Boolean.FALSE);
            bldConnections++;
        }
        } // sync
        // The retry runs outside the lock and picks up one of the connections just added; if
        // another thread takes them first, the scan and growth repeat.
        return getConnection();
    }

    /**
     * 將網路連線物件回收至連接池
     * @param returned 網路連線物件
     */
    public void returnConnection(ClientConnection returned) {
        if (returned == null) return;
        synchronized (this) {
        // After close the table is null, and close has already closed every connection it held.
        if (connectionPool == null) return;
        Enumeration conns = connectionPool.keys();
        while (conns.hasMoreElements()) {
            ClientConnection conn = (ClientConnection)conns.nextElement();
            // Matched by reference; a connection this pool does not hold, e.g. one from another
            // pool, is closed instead of being added.
            if (conn == returned) {
                conn.clearParameters();
                connectionPool.put(conn, Boolean.FALSE);
                return;
            }
        }
        } // sync
        returned.close();
    }

    /**
     * 背景執行緒：定期檢查閒置中的網路連線，失效者重新連線
     */
    public void run() {
        // Runs until close nulls the table; the lock is held for the whole check, so getConnection
        // and returnConnection wait meanwhile.
        while (true) {
            try {
                // The interval is in minutes, e.g. 5 sleeps 300000 ms; an interrupt only cuts the
                // sleep short.
                sleep( 60000 * checkPoolInterval );
            } catch (Exception e) {
            }

            String m = "\tcheck("+ serverPort +")\t";
            synchronized (this) {
            if (connectionPool == null) return;
            log.info(m, "start.. bldConnections["+bldConnections+"]");

            long millis_s = System.currentTimeMillis();

            Enumeration conns = connectionPool.keys();
            ClientConnection conn;
            Boolean b;
            int build_count = 0;
            int checked_count   = 0;
            int reconnect_count = 0;
            int verify_bad_count = 0;

            ArrayList check_conns = new ArrayList();
            while (conns.hasMoreElements()) {
                build_count++;
                conn = (ClientConnection)conns.nextElement();
                b = (Boolean)connectionPool.get(conn);
                // Only idle connections are checked; lent ones are in use by a caller and are
                // skipped.
                if (b == Boolean.FALSE) {
                    check_conns.add(conn);
                    checked_count++;
                }
            }
            for (int i=0; i<check_conns.size(); i++) {
                conn = (ClientConnection)check_conns.get(i);
                try {
                    conn.clearParameters();
                    conn.verifySocket();
                    log.info(m, "conn("+i+")["+ conn.hashCode() +"] good.");
                    conn.clearParameters();
                } catch (Exception ex) {
                    log.info(m, "conn("+i+")["+ conn.hashCode() +"] bad. ex:"+ex);
                    verify_bad_count++;
                    // A connection that cannot be reconnected is only logged and stays in the
                    // table marked idle.
                    try {
                        log.info(m, "conn("+ i +")["+ conn.hashCode() +"] reConnect..");
                        conn.reConnect();
                        conn.verifySocket();
                        conn.clearParameters();
                        log.info(m, "conn("+i+")["+ conn.hashCode() +"] reConnect done..");
                        reconnect_count++;
                    } catch (Exception reconnectEx) {
                        log.info(m, "conn("+i+")["+ conn.hashCode() +"] reConnect ex:"+reconnectEx);
                    }
                } // end verify try
            } // end for
            long millis_e = System.currentTimeMillis();
            log.info(m, "end.. bldConnections["+bldConnections+"]"+
                        " pool_num["+build_count+"]"+
                        " check["+checked_count+"]"+
                        " verify_bad["+verify_bad_count+"]"+
                        " reconnect["+reconnect_count+"]"+
                        " spent["+((double)(millis_e - millis_s)/1000)+"]"
                        );
            } // sync
        } // end while
    }
}
