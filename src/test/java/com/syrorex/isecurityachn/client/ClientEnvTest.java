/*
 * Tests ClientEnv's static pools, named or indexed, using the account id from the isecachn bundle.
 * Each of the four defined names gives a connection with that client id and a working socket, and
 * the connection is returned under the same name. An undefined name throws. Key-backup pools are
 * addressed by index from 0.
 */
package com.syrorex.isecurityachn.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrorex.isecurityachn.ISecurityException;
import com.syrorex.isecurityachn.ISecurityOperationException;
import com.syrorex.isecurityachn.StandInTest;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class ClientEnvTest extends StandInTest {

    static final String ACCOUNT = ResourceBundle.getBundle("isecachn").getString("server.connect.id");

    @Test
    void everyPoolConnectsAndPassesTheChallenge() throws Exception {
        // The lookup is by these four exact names; "db" below is not one of them.
        for (String name : new String[] {"cert", "key", "sec", "tcpip"}) {
            ClientConnection conn = ClientEnv.getConnection(name);
            assertEquals(ACCOUNT, conn.getClientID());
            conn.verifySocket();
            ClientEnv.returnConnection(name, conn);
        }
        ISecurityException ex = assertThrows(ISecurityException.class,
                () -> ClientEnv.getConnection("db"));
        assertEquals("No such server is defined !", ex.getMessage());
    }

    @Test
    void keyBackupPoolsComeFromTheList() throws Exception {
        assertEquals(1, ClientEnv.getKeyBackupServerSize());
        // server comes from StandInTest; its backup server records the account it was challenged
        // with.
        assertEquals(ACCOUNT, server.backup.challenged);
        ClientConnection conn = ClientEnv.getKeyBackupConnection(0);
        conn.verifySocket();
        ClientEnv.returnKeyBackupConnection(0, conn);
        // With one backup pool, index 1 is out of range and raises ISecurityOperationException.
        assertThrows(ISecurityOperationException.class, () -> ClientEnv.getKeyBackupConnection(1));
    }
}
