/*
 * Stand-in for the security servers (cert, key, sec, tcpip and key backup) that the library
 * talks to. It is not part of the library: it only lets the library's own code run on this
 * machine. It speaks the frames of client/ClientConnection and does the work with the JDK and
 * BouncyCastle.
 */
package standin;

import com.syrorex.isecurityachn.ISecurityAPI;
import com.syrorex.isecurityachn.ISecurityException;
import com.syrorex.isecurityachn.ISecurityOperationException;
import com.syrorex.isecurityachn.ISecurityOthersException;
import com.syrorex.isecurityachn.SecurityUtil;
import com.syrorex.isecurityachn.util.Des;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Listens on two loopback ports with separate state: the first answers what the cert, key, sec and
 * tcpip servers share, the second is the key-backup server. Ports and the one account come from
 * the library's own isecachn bundles.
 */
public class StandInServer {

    /** One operation: the request's arguments in, the reply's results out. */
    public interface Handler {
        byte[][] handle(Args args) throws Exception;
    }

    /** The arguments of one request. */
    public static class Args {
        private final List<byte[]> list;

        Args(List<byte[]> list) {
            this.list = list;
        }

        public int size() {
            return list.size();
        }

        public byte[] bytes(int i) {
            return list.get(i);
        }

        public String str(int i) {
            return new String(list.get(i));
        }

        public int num(int i) {
            return Integer.parseInt(str(i).trim());
        }

        /** sourceData[start, start+length) of the three arguments from i on. */
        public byte[] range(int i) {
            byte[] data = bytes(i);
            int start = num(i + 1);
            byte[] part = new byte[num(i + 2)];
            System.arraycopy(data, start, part, 0, part.length);
            return part;
        }
    }

    /** The state and operations behind one port. */
    public static class Node {
        public final String name;
        public final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
        public final KeyServer keys;
        public CertStore certs;
        /** The account whose challenge (180) last passed on this port. */
        public String challenged;

        Node(String name) {
            this.name = name;
            this.keys = new KeyServer(this);
            new KeyCrypto(this);
        }

        void on(int op, Handler handler) {
            handlers.put(Integer.valueOf(op), handler);
        }

        synchronized byte[][] handle(int op, Args args) throws Exception {
            Handler handler = handlers.get(Integer.valueOf(op));
            if (handler == null) {
                throw new ISecurityOperationException("operation " + op + " is not supported");
            }
            return handler.handle(args);
        }
    }

    private static StandInServer running = null;

    public final Node main;
    public final Node backup;
    private final String account;
    private final String password;

    private StandInServer() throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle("isecachn");
        account = bundle.getString("server.connect.id");
        password = bundle.getString("server.connect.pswd");
        String backupBundle = bundle.getString("server.key_backup.list").split(";")[0];
        int mainPort = Integer.parseInt(bundle.getString("server.cert.listenPort"));
        int backupPort = Integer.parseInt(ResourceBundle.getBundle(backupBundle)
                .getString("server.key_backup.listenPort"));
        main = new Node("main");
        main.certs = new CertStore(main);
        new CertAuthority(main);
        new SignServer(main);
        new XmlSignServer(main);
        backup = new Node("backup");
        listen(main, mainPort);
        listen(backup, backupPort);
    }

    /** Starts both ports once per JVM and returns the running server. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            running = new StandInServer();
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server listening; stop it with Ctrl-C");
        Thread.currentThread().join();
    }

    private void listen(final Node node, int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(node, socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException ex) {
                    return;
                }
            }
        }, "stand-in " + node.name + " " + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Node node, Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int op = in.readInt();
                if (op == ISecurityAPI.OP_CLIENT_STOP) {
                    return;
                }
                if (op == ISecurityAPI.OP_VERIFY_SOCKET) {
                    out.writeInt(ISecurityAPI.OP_VERIFY_SOCKET);
                    out.flush();
                    continue;
                }
                List<byte[]> list = new ArrayList<byte[]>();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    byte[] data = new byte[(int) in.readLong()];
                    in.readFully(data);
                    list.add(data);
                }
                int code = op;
                byte[][] results;
                try {
                    results = answer(node, op, new Args(list));
                } catch (Exception ex) {
                    ISecurityException failure = ex instanceof ISecurityException
                            ? (ISecurityException) ex : new ISecurityOthersException(ex.toString());
                    code = failure.getExId();
                    String msg = failure.getMessage() == null ? "" : failure.getMessage();
                    results = new byte[][] {msg.getBytes("big5")};
                }
                out.writeInt(code);
                out.writeInt(results.length);
                for (byte[] result : results) {
                    out.writeLong(result.length);
                    out.write(result);
                }
                out.flush();
            }
        } catch (EOFException ex) {
            // the client went away
        } catch (IOException ex) {
            System.out.println("stand-in " + node.name + ": " + ex);
        }
    }

    private byte[][] answer(Node node, int op, Args args) throws Exception {
        if (op == ISecurityAPI.OP_SEND_CLINET_ID) {
            return new byte[0][];
        }
        if (op == ISecurityAPI.OP_CHALLENGE_RESPONSE) {
            boolean passed = challenge(args);
            if (passed) {
                node.challenged = args.str(0);
            }
            return new byte[][] {String.valueOf(passed).getBytes()};
        }
        if (op == ISecurityAPI.OP_KEY_HASH) {
            String method = args.str(0).equalsIgnoreCase("SHA1") ? "SHA-1" : args.str(0);
            return new byte[][] {MessageDigest.getInstance(method).digest(args.range(1))};
        }
        return node.handle(op, args);
    }

    /** 180: id, random, enc, version; enc must be the hex of Des.encrypt(password, random). */
    private boolean challenge(Args args) {
        byte[] key = new byte[16];
        byte[] pswd = password.trim().getBytes();
        System.arraycopy(pswd, 0, key, 0, Math.min(16, pswd.length));
        String expected = new String(SecurityUtil.bin2Hex(Des.encrypt(key, args.bytes(1))));
        return account.equals(args.str(0)) && expected.equalsIgnoreCase(args.str(2));
    }
}
