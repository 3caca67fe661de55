/*
 * Tests ClientConnection and ClientPool against the server named in the isecachn resource bundle
 * and, in one test, against a small socket server written inline. A connection collects parameters
 * with add calls, sends them with execute(actionId) and exposes results through getBytes(index)
 * and getAction(). hashFile shows the order this needs: clear, add the arguments, execute, then
 * read. The other tests cover actions refused on the client side, a resend after a reply cut
 * short, reconnect and close, pool limits and reuse, and the pool's check thread, which close must
 * end.
 */
package com.syrorex.isecurityachn.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorex.isecurityachn.ISecurityAPI;
import com.syrorex.isecurityachn.ISecurityException;
import com.syrorex.isecurityachn.ISecurityOperationException;
import com.syrorex.isecurityachn.StandInTest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ClientConnectionTest extends StandInTest {

    /**
     * getBundle throws MissingResourceException if isecachn is not on the classpath, and a
     * non-numeric port makes parseInt fail. Either way the class fails to load.
     */
    static final ResourceBundle BUNDLE = ResourceBundle.getBundle("isecachn");
    static final int PORT = Integer.parseInt(BUNDLE.getString("server.key.listenPort"));

    static ClientConnection connect() throws ISecurityException {
        return new ClientConnection(BUNDLE.getString("server.key.ipAddress"), PORT, 30000,
                BUNDLE.getString("server.connect.id"));
    }

    /**
     * Parameters are cleared first so values from an earlier call on the same connection do not
     * leak into this request. The algorithm name, the file path, "0" and the file length in text
     * are then sent under OP_KEY_HASH. The digest is read at index 1; indexes start at 1, as the
     * echoed "kept" in the next test shows.
     */
    static byte[] hashFile(ClientConnection conn, File file) throws ISecurityException {
        conn.clearParameters();
        conn.addBytes("SHA1".getBytes());
        conn.addFilePath(file.getPath());
        conn.addBytes("0".getBytes());
        conn.addBytes(String.valueOf(file.length()).getBytes());
        conn.execute(ISecurityAPI.OP_KEY_HASH);
        return conn.getBytes(1);
    }

    @Test
    void aFileArgumentIsStreamedAndAFailureCodeComesOutAsItsException() throws Exception {
        ClientConnection conn = connect();
        File file = File.createTempFile("stream", ".bin");
        byte[] data = new byte[25000];
        // The byte cast keeps the low 8 bits, so the values cycle: i = 300 gives 44. The result is
        // compared with a local SHA-1 of the same data.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Files.write(file.toPath(), data);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), hashFile(conn, file));

        conn.clearParameters();
        // 9999 names no action, and the failure comes back as ISecurityOperationException.
        // Afterwards getAction reports 4, not the 9999 that was sent.
        assertThrows(ISecurityOperationException.class, () -> conn.execute(9999));
        assertEquals(4, conn.getAction());
        conn.close();
    }

    @Test
    void actionsRefusedOrSkippedNeverReachTheServer() throws Exception {
        ClientConnection conn = connect();
        ISecurityException ex = assertThrows(ISecurityException.class, () -> conn.execute(ISecurityAPI.OP_STOP_SERVER));
        // The message is compared exactly, so rewording it breaks this test.
        assertEquals("The ActionID is invalid !", ex.getMessage());

        // With transaction logging off, the log-insert action is skipped without error. The action
        // id is still set, and the parameter "kept" comes back at index 1 as it was added.
        ClientEnv.isWriteTxLog = false;
        // isWriteTxLog is static and shared by all tests, so finally restores it even when an
        // assertion fails.
        try {
            conn.clearParameters();
            conn.addBytes("kept".getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT);
            assertEquals(ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT, conn.getAction());
            assertArrayEquals("kept".getBytes(), conn.getBytes(1));
        } finally {
            ClientEnv.isWriteTxLog = true;
        }
        conn.close();
    }

    @Test
    void aReplyCutOffAfterItsCodeIsRetriedWithTheSameRequest() throws Exception {
        // Port 0 picks a free port; the listener accepts only on loopback, with a backlog of 2.
        ServerSocket listener = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        // Vector is synchronized, because the server thread adds to the list while the test thread
        // reads it.
        List<String> requests = new Vector<String>();
        Thread server = new Thread(() -> {
            for (int n = 0; n < 2; n++) {
                try (Socket socket = listener.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // Each request frame is read as an int action id, an int parameter count, then
                    // for each parameter a long length and that many bytes. It is recorded as text
                    // like "5021 data".
                    for (int frame = 0; frame < 2; frame++) {
                        String request = String.valueOf(in.readInt());
                        for (int i = in.readInt(); i > 0; i--) {
                            byte[] data = new byte[(int) in.readLong()];
                            in.readFully(data);
                            request += " " + new String(data);
                        }
                        out.writeInt(101);
                        // On the first connection the request's reply stops after its code.
                        if (frame == 0 || n == 1) out.writeInt(0);
                        out.flush();
                        // Only the second frame of each connection is recorded, after its reply
                        // has been written.
                        if (frame == 1) requests.add(request);
                    }
                } catch (IOException ex) {
                    // An IOException, for example from the closed listener, ends the thread
                    // quietly.
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if it hangs in accept.
        server.setDaemon(true);
        server.start();
        ClientConnection conn = new ClientConnection(listener.getInetAddress().getHostAddress(),
                listener.getLocalPort(), 5000, "tester");
        conn.addBytes("data".getBytes());
        // execute returns normally even though the first reply was cut short.
        conn.execute(ISecurityAPI.OP_KEY_HASH);
        // join waits up to 5000 ms so that both requests are in the list before the listener is
        // closed.
        server.join(5000);
        listener.close();
        // Two identical entries show that the resend carried the same action id and parameter.
        assertEquals(Arrays.asList("5021 data", "5021 data"), requests);
    }

    @Test
    void verifySocketReConnectAndClose() throws Exception {
        ClientConnection conn = connect();
        // verifySocket passes on a fresh connection and again after reConnect, and the reconnected
        // connection still serves a hash request.
        conn.verifySocket();
        conn.reConnect();
        conn.verifySocket();
        File file = File.createTempFile("small", ".txt");
        Files.write(file.toPath(), "abc".getBytes());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("abc".getBytes()),
                hashFile(conn, file));
        conn.close();
        // After close, verifySocket throws with this exact message.
        ISecurityException ex = assertThrows(ISecurityException.class, conn::verifySocket);
        assertEquals("Connection is closed !", ex.getMessage());
    }

    @Test
    void poolGrowsByIncUpToMaxAndHandsOutAReturnedConnection() throws Exception {
        // With these sizes the pool hands out two distinct connections and refuses a third with
        // the max-limit message.
        ClientPool pool = new ClientPool(BUNDLE.getString("server.key.ipAddress"), PORT, 30000, 2, 1, 1,
                BUNDLE.getString("server.connect.id"));
        ClientConnection first = pool.getConnection();
        ClientConnection second = pool.getConnection();
        assertNotSame(first, second);
        ISecurityException ex = assertThrows(ISecurityException.class, pool::getConnection);
        assertEquals("eSecurity connection pool reach max limit !", ex.getMessage());
        pool.returnConnection(second);
        // A returned connection is handed out again as the same object, not replaced by a new one.
        assertSame(second, pool.getConnection());
        pool.close();
    }

    @Test
    void closingAPoolEndsItsCheckThread() throws Exception {
        // checkPoolInterval is private and static, so reflection sets it with a null target before
        // the pool is built.
        Field interval = ClientPool.class.getDeclaredField("checkPoolInterval");
        interval.setAccessible(true);
        interval.setInt(null, 1);
        try {
            ClientPool pool = new ClientPool(BUNDLE.getString("server.key.ipAddress"), PORT, 30000, 1, 1, 1,
                    BUNDLE.getString("server.connect.id"));
            // ClientPool is itself a thread, and it is running once constructed.
            assertTrue(pool.isAlive());
            pool.close();
            // join waits up to 5000 ms; the thread must have ended by then.
            pool.join(5000);
            assertFalse(pool.isAlive());
        } finally {
            // Set back to 0 in finally, because the static value outlives this test.
            interval.setInt(null, 0);
        }
    }
}
