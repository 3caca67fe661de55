package com.syrorex.isecurityachn;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;

import standin.KeyServer;
import standin.StandInServer;

/**
 * Base of the tests: starts the stand-in server in this JVM before any test touches ClientEnv,
 * whose static block connects when the class loads, and loads the key-backup wrapping key.
 */
public abstract class StandInTest {

    protected static StandInServer server;
    protected final String tag = UUID.randomUUID().toString().substring(0, 8).toUpperCase();

    @BeforeAll
    static void startStandIn() throws Exception {
        server = StandInServer.start();
        synchronized (StandInTest.class) {
            KeyInfo wrapping = keyInfo("Secure", "DES3", "BACKUPWRAPKEY");
            if (!server.main.keys.keys.containsKey("Secure/BACKUPWRAPKEY")) {
                new KeyMangProc("", "").loadDESKey(wrapping, desKeyValue(new byte[24]));
            }
        }
    }

    public static KeyInfo keyInfo(String type, String algorithm, String label) {
        KeyInfo info = new KeyInfo();
        info.keyType = type;
        info.algorithm = algorithm;
        info.keyLabel = label;
        info.keyLength = "RSA".equals(algorithm) ? 1024 : 24;
        info.keyUser = "tester";
        return info;
    }

    public static DESKeyValue desKeyValue(byte[] key) {
        DESKeyValue value = new DESKeyValue();
        value.keyLength = key.length;
        value.keyValue = new BinaryValue();
        value.keyValue.length = key.length;
        value.keyValue.value = key;
        return value;
    }

    /** Loads a DES key of the given bytes under the label and returns the bytes. */
    public static byte[] loadDES(String label, byte[] key) throws Exception {
        new KeyMangProc("", "").loadDESKey(keyInfo("Secure", "DES3", label), desKeyValue(key));
        return key;
    }

    /** Generates an RSA key pair under the label on the key server and returns its public key. */
    public static PublicKey genRSA(String label) throws Exception {
        KeyMangProc keys = new KeyMangProc("", "");
        keys.genRSAKeyPair(keyInfo("Private", "RSA", label), keyInfo("Public", "RSA", label));
        RSAKeyValue value = keys.getRSAPublicKey(keyInfo("Public", "RSA", label));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, value.modulus), new BigInteger(1, value.publicExp)));
    }

    public static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new java.security.SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static KeyServer.Key mainKey(String name) {
        return server.main.keys.keys.get(name);
    }

    public static KeyServer.Key backupKey(String name) {
        return server.backup.keys.keys.get(name);
    }
}
