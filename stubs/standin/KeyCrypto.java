/*
 * Stand-in for the cryptographic operations of the key server's hardware security module and the
 * PIN operations of the sec and key servers. Not part of the library. Where the library names no
 * rule, the plain one written beside each operation is used.
 */
package standin;

import com.syrorex.isecurityachn.ISecurityAPI;
import com.syrorex.isecurityachn.ISecurityAlgorithmException;
import com.syrorex.isecurityachn.ISecurityInputFormatException;
import com.syrorex.isecurityachn.ISecurityKeyNotFoundException;
import com.syrorex.isecurityachn.ISecurityNoPrivateKeyException;
import com.syrorex.isecurityachn.ISecurityOperationException;
import com.syrorex.isecurityachn.KeyInfo;
import com.syrorex.isecurityachn.RSAKeyValue;
import com.syrorex.isecurityachn.SecurityUtil;

import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.crypto.Cipher;

import static standin.CertStore.one;

/** The key server's cryptography on the keys it holds, and the PIN translations. */
public class KeyCrypto {

    private final KeyServer keys;

    KeyCrypto(StandInServer.Node node) {
        keys = node.keys;
        // Data is sourceData[start, start+length); the method names ECB or CBC (zero IV).
        node.on(ISecurityAPI.OP_KEY_ENCRYPT,
                a -> one(cipher(Cipher.ENCRYPT_MODE, a.str(0), keys.secret(a.str(1)), a.range(2))));
        node.on(ISecurityAPI.OP_KEY_DECRYPT,
                a -> one(cipher(Cipher.DECRYPT_MODE, a.str(0), keys.secret(a.str(1)), a.range(2))));
        node.on(ISecurityAPI.OP_KEY_ENCRYPT_BYEXPLICTKEY,
                a -> one(cipher(Cipher.ENCRYPT_MODE, a.str(0), a.bytes(1), a.range(2))));
        node.on(ISecurityAPI.OP_KEY_DECRYPT_BYEXPLICTKEY,
                a -> one(cipher(Cipher.DECRYPT_MODE, a.str(0), a.bytes(1), a.range(2))));
        node.on(ISecurityAPI.OP_KEY_ENCRYPT_BYEXPLICTKEY_PKCS5,
                a -> one(KeyServer.des(Cipher.ENCRYPT_MODE, a.bytes(1), mode(a.str(0)),
                        "PKCS5Padding").doFinal(a.range(2))));
        node.on(ISecurityAPI.OP_KEY_DECRYPT_BYEXPLICTKEY_PKCS5,
                a -> one(KeyServer.des(Cipher.DECRYPT_MODE, a.bytes(1), mode(a.str(0)),
                        "PKCS5Padding").doFinal(a.range(2))));
        node.on(ISecurityAPI.OP_KEY_DATA_MAC, a -> one(mac(keys.secret(a.str(1)), a.bytes(2), a.range(3))));
        node.on(ISecurityAPI.OP_KEY_MAC_BYEXPLICTKEY, a -> one(mac(a.bytes(1), a.bytes(2), a.range(3))));
        // 5025: the key enciphered under the other key, ECB.
        node.on(ISecurityAPI.OP_KEY_GET_ENCRYPTEDKEY, a -> {
            KeyServer.Key key = KeyServer.get(keys.keys, new KeyInfo(a.bytes(0)));
            if (!key.extractable || key.secret == null) {
                throw new ISecurityOperationException("the key may not leave the server");
            }
            return one(ecb(Cipher.ENCRYPT_MODE, keys.secret(new KeyInfo(a.bytes(1))), key.secret));
        });
        node.on(ISecurityAPI.OP_KEY_LOAD_ENCRYPTEDKEY, a -> load(new KeyInfo(a.bytes(0)),
                ecb(Cipher.DECRYPT_MODE, keys.secret(new KeyInfo(a.bytes(1))), a.bytes(2))));
        // 5027: a new two-key triple DES key K; K under the other key, then K over R, R+1, R+2.
        node.on(ISecurityAPI.OP_KEY_GEN_ENCRYPTEDKEY_WITH_RANDOM, a -> {
            byte[] encrypting = keys.secret(a.str(2));
            byte[] key = KeyServer.random(16);
            load(KeyServer.info(a.str(0), "DES3", a.str(1)), key);
            byte[] rnd = KeyServer.random(8);
            return new byte[][] {ecb(Cipher.ENCRYPT_MODE, encrypting, key),
                ecb(Cipher.ENCRYPT_MODE, key, rnd), ecb(Cipher.ENCRYPT_MODE, key, plus(rnd, 1)),
                ecb(Cipher.ENCRYPT_MODE, key, plus(rnd, 2))};
        });
        node.on(ISecurityAPI.OP_KEY_LOAD_ENCRYPTEDKEY_WITH_RANDOM, a -> {
            byte[] key = ecb(Cipher.DECRYPT_MODE, keys.secret(a.str(2)), a.bytes(3));
            load(KeyServer.info(a.str(0), "DES3", a.str(1)), key);
            byte[] rnd = ecb(Cipher.DECRYPT_MODE, key, a.bytes(4));
            return new byte[][] {ecb(Cipher.ENCRYPT_MODE, key, plus(rnd, 1)),
                ecb(Cipher.ENCRYPT_MODE, key, plus(rnd, 2))};
        });
        // 5029: that many random digits, and the same zero-padded and enciphered (ECB).
        node.on(ISecurityAPI.OP_KEY_GEN_PASSWORD, a -> {
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < a.num(0); i++) digits.append(KeyServer.RANDOM.nextInt(10));
            byte[] password = digits.toString().getBytes();
            return new byte[][] {password,
                ecb(Cipher.ENCRYPT_MODE, keys.secret(a.str(1)), zeroPad(password))};
        });
        node.on(ISecurityAPI.OP_KEY_VERIFY, a -> {
            KeyServer.Key key = keys.find(keys.keys, a.str(0), true);
            if (key == null) throw new ISecurityKeyNotFoundException("public key not found: " + a.str(0));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key.publicKey);
            signature.update(a.bytes(2));
            return one(String.valueOf(verify(signature, a.bytes(1))).getBytes());
        });
        // 5034: K, a random A of K's length, B = K xor A, each with its check value.
        node.on(ISecurityAPI.OP_KEY_GEN_AB_CODE, a -> {
            byte[] key = keys.secret(KeyServer.info(a.str(0), "DES3", a.str(1)));
            byte[] akey = KeyServer.random(key.length);
            byte[] bkey = new byte[key.length];
            for (int i = 0; i < key.length; i++) bkey[i] = (byte) (key[i] ^ akey[i]);
            return new byte[][] {check(key), akey, check(akey), bkey, check(bkey)};
        });
        node.on(ISecurityAPI.OP_KEY_KEYDIVERSE, a -> one(diverse(keys.secret(a.str(1)), a.bytes(0), a.num(2), false)));
        node.on(ISecurityAPI.OP_KEY_KEYDIVERSE_ODD,
                a -> one(diverse(keys.secret(a.str(1)), a.bytes(0), a.num(2), true)));
        node.on(ISecurityAPI.OP_KEY_ENCRYPT_BYRSA, a -> {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyServer.publicKey(new RSAKeyValue(a.bytes(1))));
            return one(cipher.doFinal(a.range(2)));
        });
        node.on(ISecurityAPI.OP_KEY_DECRYPT_BYRSA, a -> {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.privateKey(a.str(1)).privateKey);
            return one(cipher.doFinal(a.range(2)));
        });
        node.on(ISecurityAPI.OP_KEY_RSA_SIGN, a -> {
            Signature signature = signature(a.str(1));
            signature.initSign(keys.privateKeyOf(CertStore.parse(a.bytes(0))));
            signature.update(a.bytes(2));
            return one(signature.sign());
        });
        node.on(ISecurityAPI.OP_KEY_RSA_VERIFY, a -> {
            Signature signature = signature(a.str(1));
            signature.initVerify(CertStore.parse(a.bytes(0)).getPublicKey());
            signature.update(a.bytes(2));
            return one(String.valueOf(verify(signature, a.bytes(3))).getBytes());
        });
        node.on(ISecurityAPI.OP_PSWD_ENCRYPT_PIN, a -> a.size() == 2 ? pinForKeyServer(a) : translatePin(a));
        node.on(ISecurityAPI.OP_PSWD_ENCRYPT_PIN_SUIP, a -> {
            String pin = a.str(0).replaceAll("[^0-9]", "");
            if (pin.length() < 4 || pin.length() > 12) {
                throw new ISecurityInputFormatException("the PIN is 4 to 12 digits");
            }
            // ISO 9564 format 0: 0, length, PIN, F padding; xor 0000 and the twelve PAN digits.
            byte[] pinField = hex(String.format("0%X%s", pin.length(), pin)
                    + "FFFFFFFFFFFFFF".substring(0, 14 - pin.length()));
            byte[] panField = hex("0000" + a.str(3));
            byte[] block = new byte[8];
            for (int i = 0; i < 8; i++) block[i] = (byte) (pinField[i] ^ panField[i]);
            return new byte[][] {ecb(Cipher.ENCRYPT_MODE, keys.secret(a.str(2)), block),
                ecb(Cipher.ENCRYPT_MODE, keys.secret(a.str(1)), block)};
        });
    }

    /** 6001 on sec: a session key S under the RSA key, and the random block under S. */
    private byte[][] pinForKeyServer(StandInServer.Args a) throws Exception {
        byte[] session = KeyServer.random(8);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyServer.publicKey(new RSAKeyValue(a.bytes(1))));
        return new byte[][] {rsa.doFinal(session), ecb(Cipher.ENCRYPT_MODE, session, zeroPad(a.bytes(0)))};
    }

    /** 6001 on key: S from the private key that opens the password, the block moved under the PP key. */
    private byte[][] translatePin(StandInServer.Args a) throws Exception {
        byte[] ppKey = keys.secret(a.str(0));
        for (KeyServer.Key key : keys.keys.values()) {
            if (!(key.privateKey instanceof RSAPrivateCrtKey)
                    || (((RSAPrivateCrtKey) key.privateKey).getModulus().bitLength() + 7) / 8 != a.bytes(1).length) {
                continue;
            }
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, key.privateKey);
                byte[] session = rsa.doFinal(a.bytes(1));
                if (session.length != 8) continue;
                return one(ecb(Cipher.ENCRYPT_MODE, ppKey, ecb(Cipher.DECRYPT_MODE, session, a.bytes(2))));
            } catch (Exception ex) {
                // not this key
            }
        }
        throw new ISecurityNoPrivateKeyException("no private key opens the password");
    }

    private byte[][] load(KeyInfo info, byte[] value) throws Exception {
        KeyServer.Key key = new KeyServer.Key(info);
        key.secret = value;
        return KeyServer.add(keys.keys, key);
    }

    static String mode(String method) throws Exception {
        String upper = method.toUpperCase();
        if (upper.contains("ECB")) return "ECB";
        if (upper.contains("CBC")) return "CBC";
        throw new ISecurityAlgorithmException("method not supported: " + method);
    }

    static byte[] cipher(int opmode, String method, byte[] key, byte[] data) throws Exception {
        String mode = mode(method);
        if (data.length % 8 != 0) throw new ISecurityInputFormatException("data is not whole 8-byte blocks");
        return KeyServer.des(opmode, key, mode, "NoPadding").doFinal(data);
    }

    static byte[] ecb(int opmode, byte[] key, byte[] data) throws Exception {
        return KeyServer.des(opmode, key, "ECB", "NoPadding").doFinal(data);
    }

    static byte[] zeroPad(byte[] data) {
        byte[] padded = new byte[Math.max(8, (data.length + 7) / 8 * 8)];
        System.arraycopy(data, 0, padded, 0, data.length);
        return padded;
    }

    /** CBC over the data zero-padded to 8 bytes, from the ICV (zeros when empty); the last block. */
    static byte[] mac(byte[] key, byte[] icv, byte[] data) throws Exception {
        byte[] chain = icv == null || icv.length == 0 ? new byte[8] : icv.clone();
        byte[] padded = zeroPad(data);
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) chain[j] ^= padded[i + j];
            chain = ecb(Cipher.ENCRYPT_MODE, key, chain);
        }
        return chain;
    }

    /** The check value: eight zero bytes enciphered under the key. */
    static byte[] check(byte[] key) throws Exception {
        return ecb(Cipher.ENCRYPT_MODE, key, new byte[8]);
    }

    static byte[] plus(byte[] block, int n) {
        byte[] copy = block.clone();
        copy[7] += n;
        return copy;
    }

    /** K over the data zero-padded to 8 bytes, then over the data xor FF; cut to the length. */
    static byte[] diverse(byte[] key, byte[] data, int length, boolean odd) throws Exception {
        byte[] left = zeroPad(data);
        byte[] right = new byte[8];
        for (int i = 0; i < 8; i++) right[i] = (byte) (left[i] ^ 0xFF);
        byte[] both = new byte[16];
        System.arraycopy(ecb(Cipher.ENCRYPT_MODE, key, java.util.Arrays.copyOf(left, 8)), 0, both, 0, 8);
        System.arraycopy(ecb(Cipher.ENCRYPT_MODE, key, right), 0, both, 8, 8);
        byte[] result = java.util.Arrays.copyOf(both, Math.min(length, 16));
        for (int i = 0; odd && i < result.length; i++) {
            result[i] = (byte) ((result[i] & 0xFE) | (Integer.bitCount(result[i] & 0xFE) % 2 == 0 ? 1 : 0));
        }
        return result;
    }

    static Signature signature(String digest) throws Exception {
        String upper = digest.toUpperCase();
        if (!upper.equals("SHA1") && !upper.equals("SHA256") && !upper.equals("MD5")) {
            throw new ISecurityAlgorithmException("digest not supported: " + digest);
        }
        return Signature.getInstance(upper + "withRSA");
    }

    static boolean verify(Signature signature, byte[] value) {
        try {
            return signature.verify(value);
        } catch (Exception ex) {
            return false;
        }
    }

    static byte[] hex(String hex) {
        return SecurityUtil.hex2Bin(hex.getBytes());
    }
}
