/*
 * Stand-in for the key server and its hardware security module (on the second port, for a
 * key-backup server). Not part of the library: keys live in memory, and the work is done with
 * the JDK's javax.crypto and java.security.
 */
package standin;

import com.syrorex.isecurityachn.Base64;
import com.syrorex.isecurityachn.DESKeyValue;
import com.syrorex.isecurityachn.ISecurityAPI;
import com.syrorex.isecurityachn.ISecurityException;
import com.syrorex.isecurityachn.ISecurityKeyExistException;
import com.syrorex.isecurityachn.ISecurityKeyLengthException;
import com.syrorex.isecurityachn.ISecurityKeyNotFoundException;
import com.syrorex.isecurityachn.ISecurityKeyPairNotMatchException;
import com.syrorex.isecurityachn.ISecurityNoPrivateKeyException;
import com.syrorex.isecurityachn.ISecurityOperationException;
import com.syrorex.isecurityachn.ISecurityPasswordException;
import com.syrorex.isecurityachn.KeyInfo;
import com.syrorex.isecurityachn.RSAKeyValue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The key operations of one port. */
public class KeyServer {

    /** One key: a secret key's bytes, or an RSA key pair (the public half alone for a public key). */
    public static class Key {
        public final KeyInfo info;
        public byte[] secret;
        public PrivateKey privateKey;
        public PublicKey publicKey;
        boolean extractable = true;

        Key(KeyInfo info) {
            this.info = info;
        }
    }

    static final SecureRandom RANDOM = new SecureRandom();

    /** Keys named by key type and label, and the software keys in a store of their own. */
    public final Map<String, Key> keys = new LinkedHashMap<String, Key>();
    public final Map<String, Key> softwareKeys = new LinkedHashMap<String, Key>();
    final StandInServer.Node node;

    KeyServer(StandInServer.Node node) {
        this.node = node;
        node.on(ISecurityAPI.OP_KEY_GEN_DES_KEY, a -> {
            KeyInfo info = new KeyInfo(a.bytes(0));
            Key key = new Key(info);
            int length = info.keyLength > 24 ? info.keyLength / 8 : info.keyLength;
            if (length != 8 && length != 16 && length != 24) {
                throw new ISecurityKeyLengthException("DES keys are 8, 16 or 24 bytes");
            }
            key.secret = random(length);
            key.extractable = Boolean.parseBoolean(a.str(1));
            return add(keys, key);
        });
        node.on(ISecurityAPI.OP_KEY_GEN_RSA_KEYPAIR, a -> {
            KeyInfo privateInfo = new KeyInfo(a.bytes(0));
            KeyPair pair = rsa(privateInfo.keyLength);
            check(keys, privateInfo);
            Key publicKey = pair(new KeyInfo(a.bytes(1)), null, pair.getPublic());
            check(keys, publicKey.info);
            Key privateKey = pair(privateInfo, pair.getPrivate(), pair.getPublic());
            privateKey.extractable = publicKey.extractable = Boolean.parseBoolean(a.str(2));
            add(keys, privateKey);
            return add(keys, publicKey);
        });
        node.on(ISecurityAPI.OP_KEY_GET_RSA_PUBLICKEY, a -> {
            Key key = find(keys, new KeyInfo(a.bytes(0)).keyLabel, true);
            return CertStore.one(key == null ? new RSAKeyValue().getBytes()
                    : CertStore.rsaValue((RSAPublicKey) key.publicKey).getBytes());
        });
        node.on(ISecurityAPI.OP_KEY_GEN_RANDOM, a -> CertStore.one(random(a.num(0) / 8)));
        node.on(ISecurityAPI.OP_KEY_LOAD_DESKEY, a -> {
            Key key = new Key(new KeyInfo(a.bytes(0)));
            key.secret = new DESKeyValue(a.bytes(1)).keyValue.value;
            return add(keys, key);
        });
        node.on(ISecurityAPI.OP_KEY_GET_KEYLIST, a -> list(keys, a.str(0), a.str(1)));
        node.on(ISecurityAPI.OP_KEY_DELETE_KEY, a -> {
            Key key = get(keys, new KeyInfo(a.bytes(0)));
            // Deleting the private key of a pair removes the pair.
            if (key.privateKey != null) {
                keys.values().removeIf(k -> k.privateKey == null && key.publicKey.equals(k.publicKey));
            }
            return remove(keys, key.info);
        });
        node.on(ISecurityAPI.OP_KEY_WRAP_KEY, a -> {
            Key wrapped = get(keys, new KeyInfo(a.bytes(1)));
            if (!wrapped.extractable) {
                throw new ISecurityOperationException("the key may not leave the server");
            }
            byte[] value = wrapped.secret != null ? wrapped.secret : wrapped.privateKey.getEncoded();
            return CertStore.one(wrap(Cipher.ENCRYPT_MODE, secret(new KeyInfo(a.bytes(0))), value));
        });
        node.on(ISecurityAPI.OP_KEY_UNWRAP_KEY, a -> add(keys, unwrapped(new KeyInfo(a.bytes(1)),
                wrap(Cipher.DECRYPT_MODE, secret(new KeyInfo(a.bytes(0))), a.bytes(2)))));
        node.on(ISecurityAPI.OP_KEY_IMPORT_PKCS12, a -> {
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            try {
                p12.load(new ByteArrayInputStream(a.bytes(1)), a.str(0).toCharArray());
            } catch (Exception ex) {
                throw new ISecurityPasswordException("PKCS#12 not opened: " + ex.getMessage());
            }
            String alias = keyAlias(p12);
            PrivateKey privateKey = (PrivateKey) p12.getKey(alias, a.str(0).toCharArray());
            PublicKey publicKey = p12.getCertificate(alias).getPublicKey();
            return addPair(keys, a.str(2), privateKey, publicKey);
        });
        node.on(ISecurityAPI.OP_KEY_VERIFY_CERT, a -> {
            Key key = find(keys, a.str(1), false);
            return CertStore.one(String.valueOf(key != null
                    && matches(key, CertStore.parse(a.bytes(0)).getPublicKey())).getBytes());
        });
        node.on(ISecurityAPI.OP_KEY_EXPORT_PKCS12, a -> CertStore.one(privateKey(a.str(0)).privateKey.getEncoded()));
        node.on(ISecurityAPI.OP_KEY_IMPORT_ENCCERT_PRIVATEKEY, a -> {
            PrivateKey privateKey = pkcs8(Base64.decode(a.str(0)));
            PublicKey publicKey = CertStore.parse(a.bytes(1)).getPublicKey();
            if (!((RSAPublicKey) publicKey).getModulus().equals(publicOf(privateKey).getModulus())) {
                throw new ISecurityKeyPairNotMatchException("the key is not the certificate's");
            }
            Key key = pair(info("Private", "RSA", a.str(2)), privateKey, publicKey);
            return add(keys, key);
        });
        node.on(ISecurityAPI.OP_KEY_CHECK_ACCESS_RIGHT, a -> {
            boolean right = false;
            for (Key key : keys.values()) {
                right |= a.str(0).equalsIgnoreCase(key.info.algorithm)
                        && a.str(1).equals(key.info.keyLabel) && a.str(2).equals(key.info.keyUser);
            }
            return CertStore.one(String.valueOf(right).getBytes());
        });
        node.on(ISecurityAPI.OP_KEY_GEN_RSA_KEYPAIR_SOFTWARE, a -> {
            KeyInfo privateInfo = new KeyInfo(a.bytes(0));
            KeyPair pair = rsa(privateInfo.keyLength);
            check(softwareKeys, privateInfo);
            add(softwareKeys, pair(privateInfo, pair.getPrivate(), pair.getPublic()));
            return add(softwareKeys, pair(new KeyInfo(a.bytes(1)), null, pair.getPublic()));
        });
        node.on(ISecurityAPI.OP_KEY_GET_KEYLIST_SOFTWARE, a -> list(softwareKeys, "", ""));
        node.on(ISecurityAPI.OP_KEY_DELETE_KEY_SOFTWARE, a -> remove(softwareKeys, new KeyInfo(a.bytes(0))));
        // The wrapping key arrives as KeyMangProc encodes it and is used exactly so.
        node.on(ISecurityAPI.OP_KEY_WRAP_KEY_SOFTWARE, a -> {
            Key key = find(softwareKeys, new KeyInfo(a.bytes(2)).keyLabel, false);
            if (key == null) throw new ISecurityKeyNotFoundException("software key not found");
            return CertStore.one(wrap(Cipher.ENCRYPT_MODE, a.bytes(0), key.privateKey.getEncoded()));
        });
        node.on(ISecurityAPI.OP_KEY_UNWRAP_KEY_SOFTWARE, a -> {
            PrivateKey privateKey = pkcs8(wrap(Cipher.DECRYPT_MODE, a.bytes(0), a.bytes(3)));
            return addPair(softwareKeys, a.str(2), privateKey, publicOf(privateKey));
        });
    }

    // ---- keys

    static String name(KeyInfo info) {
        return info.keyType + "/" + info.keyLabel;
    }

    static KeyInfo info(String type, String algorithm, String label) {
        KeyInfo info = new KeyInfo();
        info.keyType = type;
        info.keyLabel = label;
        info.algorithm = algorithm;
        return info;
    }

    static void check(Map<String, Key> store, KeyInfo info) throws ISecurityException {
        if (store.containsKey(name(info))) {
            throw new ISecurityKeyExistException("key exists: " + name(info));
        }
    }

    static byte[][] add(Map<String, Key> store, Key key) throws ISecurityException {
        check(store, key.info);
        store.put(name(key.info), key);
        return CertStore.none();
    }

    static byte[][] addPair(Map<String, Key> store, String label, PrivateKey privateKey,
            PublicKey publicKey) throws ISecurityException {
        check(store, info("Private", "RSA", label));
        check(store, info("Public", "RSA", label));
        add(store, pair(info("Private", "RSA", label), privateKey, publicKey));
        return add(store, pair(info("Public", "RSA", label), null, publicKey));
    }

    static Key pair(KeyInfo info, PrivateKey privateKey, PublicKey publicKey) {
        Key key = new Key(info);
        key.privateKey = privateKey;
        key.publicKey = publicKey;
        return key;
    }

    static Key get(Map<String, Key> store, KeyInfo info) throws ISecurityException {
        Key key = store.get(name(info));
        if (key == null) throw new ISecurityKeyNotFoundException("key not found: " + name(info));
        return key;
    }

    static byte[][] remove(Map<String, Key> store, KeyInfo info) throws ISecurityException {
        store.remove(name(get(store, info).info));
        return CertStore.none();
    }

    static byte[][] list(Map<String, Key> store, String type, String algorithm) {
        List<byte[]> results = new ArrayList<byte[]>();
        for (Key key : store.values()) {
            if ((type.isEmpty() || type.equalsIgnoreCase(key.info.keyType))
                    && (algorithm.isEmpty() || algorithm.equalsIgnoreCase(key.info.algorithm))) {
                results.add(key.info.getBytes());
            }
        }
        return results.toArray(new byte[0][]);
    }

    /** The key of that label with a public (or else a private) half; null when none. */
    Key find(Map<String, Key> store, String label, boolean wantPublic) {
        for (Key key : store.values()) {
            if (key.info.keyLabel.equals(label)
                    && (wantPublic ? key.publicKey != null : key.privateKey != null)) return key;
        }
        return null;
    }

    /** The secret key of that label (any key type). */
    public byte[] secret(String label) throws ISecurityException {
        for (Key key : keys.values()) {
            if (key.info.keyLabel.equals(label) && key.secret != null) return key.secret;
        }
        throw new ISecurityKeyNotFoundException("secret key not found: " + label);
    }

    byte[] secret(KeyInfo info) throws ISecurityException {
        Key key = get(keys, info);
        if (key.secret == null) throw new ISecurityKeyNotFoundException("not a secret key: " + name(info));
        return key.secret;
    }

    Key privateKey(String label) throws ISecurityException {
        Key key = find(keys, label, false);
        if (key == null) throw new ISecurityKeyNotFoundException("private key not found: " + label);
        return key;
    }

    /** The private key whose modulus is the certificate's. */
    public PrivateKey privateKeyOf(X509Certificate cert) throws ISecurityNoPrivateKeyException {
        for (Key key : keys.values()) {
            if (matches(key, cert.getPublicKey())) return key.privateKey;
        }
        throw new ISecurityNoPrivateKeyException("no key for the certificate");
    }

    static boolean matches(Key key, PublicKey publicKey) {
        return key.privateKey != null && publicKey instanceof RSAPublicKey
                && ((RSAPublicKey) publicKey).getModulus().equals(publicOf(key.privateKey).getModulus());
    }

    static Key unwrapped(KeyInfo info, byte[] value) throws Exception {
        if (!"RSA".equalsIgnoreCase(info.algorithm)) {
            Key key = new Key(info);
            key.secret = value;
            return key;
        }
        PrivateKey privateKey = pkcs8(value);
        return pair(info, privateKey, publicOf(privateKey));
    }

    static String keyAlias(KeyStore p12) throws Exception {
        for (Enumeration<String> aliases = p12.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            if (p12.isKeyEntry(alias)) return alias;
        }
        throw new ISecurityKeyNotFoundException("no key in the PKCS#12");
    }

    // ---- cryptography

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits > 0 ? bits : 1024, RANDOM);
        return generator.generateKeyPair();
    }

    static PrivateKey pkcs8(byte[] encoded) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    static RSAPublicKey publicOf(PrivateKey privateKey) {
        try {
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    static PublicKey publicKey(RSAKeyValue value) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, value.modulus), new BigInteger(1, value.publicExp)));
    }

    /**
     * A DES cipher for a key of 8 bytes (DES), 16 (two-key triple DES) or 24 (three-key triple
     * DES); mode is "ECB" or "CBC" (zero IV), padding "NoPadding" or "PKCS5Padding".
     */
    public static Cipher des(int opmode, byte[] key, String mode, String padding) throws Exception {
        String algorithm = key.length == 8 ? "DES" : "DESede";
        byte[] spec = key;
        if (key.length == 16) {
            spec = new byte[24];
            System.arraycopy(key, 0, spec, 0, 16);
            System.arraycopy(key, 0, spec, 16, 8);
        }
        Cipher cipher = Cipher.getInstance(algorithm + "/" + mode + "/" + padding);
        SecretKeySpec secretKey = new SecretKeySpec(spec, algorithm);
        if (mode.equals("CBC")) {
            cipher.init(opmode, secretKey, new IvParameterSpec(new byte[8]));
        } else {
            cipher.init(opmode, secretKey);
        }
        return cipher;
    }

    /** The wrapping used by 5010, 5011, 5060 and 5061: ECB with PKCS#5 padding under the key. */
    static byte[] wrap(int opmode, byte[] key, byte[] value) throws Exception {
        return des(opmode, key, "ECB", "PKCS5Padding").doFinal(value);
    }
}
