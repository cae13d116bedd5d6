/*
 * Encrypts and decrypts strings with AES/CBC, using a 16-byte key and a 16-byte IV that both come
 * from the SHA-256 hex of the static strAES string. Because of that, encrypt and decrypt never
 * touch the keystore field. On construction the helper opens the Android Keystore and, if its
 * fixed alias is missing, generates an RSA key pair there and runs genAESKey. Failed operations
 * are reported through return values ("" or null), never through exceptions.
 */
package tw.org.norsavia.mobilecert.util.encrypt;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreHelper {
    /**
     * These are the provider name, log tag, keystore alias and cipher transformations shared by
     * every method below.
     */
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String TAG = "KEYSTORE";
    private static final String KEYSTORE_ALIAS = "KEYSTORE_DEMO";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
    /**
     * This is the seed for every key and IV that getAESKey, getAESKeyByBytes and getIV derive, so
     * changing it makes all earlier ciphertext undecryptable.
     */
    private static String strAES = "MobileCert";
    private KeyStore keyStore;

    // 取的 KeyStore, 若無則建立
    public KeyStoreHelper(Context mContext) {

        // Any exception here is only printed; the object is still built, and the AES methods keep
        // working because they do not use keyStore.
        try {
            keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);

            // Keys are generated only the first time the alias is absent; later constructions
            // reuse the stored pair.
            if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
                genKeyStoreKey(mContext);
                genAESKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //建立RSA金鑰
    private void genKeyStoreKey(Context mContext) throws Exception {
        generateRSAKey_AboveApi23();
    }

    private void generateRSAKey_AboveApi23()
            throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);

        // The pair is limited to encrypt/decrypt with PKCS#1 padding, matching RSA_MODE used by
        // encryptRSA and decryptRSA.
        keyPairGenerator.initialize(
                new KeyGenParameterSpec.Builder(
                        KEYSTORE_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .build());

        keyPairGenerator.generateKeyPair();
    }

    private void generateRSAKey_BelowApi23(Context mContext)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException {

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 30);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(mContext)
                .setAlias(KEYSTORE_ALIAS)
                .setSubject(new X500Principal("CN=" + KEYSTORE_ALIAS))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
        keyPairGenerator.initialize(spec);
        keyPairGenerator.generateKeyPair();
    }

    public String encrypt(String originData) {
        // An empty string is returned if encryption throws, so callers cannot tell a failure from
        // encrypting "".
        String encryptData = "";
        try {
            encryptData = encryptAES(originData);
        } catch (Exception e) {
            Log.d(TAG, "error:" + Log.getStackTraceString(e));
        }
        return encryptData;
    }

    /**
     * Input must be the Base64 text produced by encrypt; on any failure the result is "".
     */
    public String decrypt(String encryptData) {
        String decryptData = "";
        try {
            decryptData = decryptAES(encryptData);
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
        return decryptData;
    }

    //加密
    private String encryptRSA(byte[] data)
            throws Exception {

        // The public key is read from the certificate stored under the alias, so this throws if
        // key generation in the constructor did not succeed.
        PublicKey publicKey = keyStore.getCertificate(
                KEYSTORE_ALIAS).getPublicKey();

        Cipher cipher = Cipher.getInstance(RSA_MODE);

        cipher.init(Cipher.ENCRYPT_MODE, publicKey);


        byte[] cipherText = cipher.doFinal(data);

        // Base64.DEFAULT inserts line breaks, which decryptRSA's DEFAULT decode accepts.
        return Base64.encodeToString(cipherText, Base64.DEFAULT);

    }

    //解密
    private byte[] decryptRSA(String originData)
            throws Exception {

        PrivateKey privateKey = (PrivateKey) keyStore.
                getKey(KEYSTORE_ALIAS, null);
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        return cipher.doFinal(Base64.decode(originData, Base64.DEFAULT));

    }


    //使用RSA亂數產生AES key
    private void genAESKey()
            throws Exception {
        byte[] bytes = new byte[16];

        SecureRandom sr = new SecureRandom();

        sr.nextBytes(bytes);

        String s = Base64.encodeToString(sr.generateSeed(12), Base64.DEFAULT);

        encryptRSA(bytes);
    }


    //AES加密
    private String encryptAES(String strData)
            throws Exception {

        Cipher cipher = Cipher.getInstance(AES_MODE);

        // Key and IV are recomputed from strAES on every call, so the same plaintext always yields
        // the same ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getAESKey(), new
                IvParameterSpec(getIV()));

        // getBytes() uses the platform default charset, and decryptAES's new String uses it too,
        // so both directions must run with the same default.
        byte[] cipherText = cipher.doFinal(strData.getBytes());

        return Base64.encodeToString(cipherText, Base64.DEFAULT);

    }

    //AES解密
    private String decryptAES(String strData)
            throws Exception {

        // DEFAULT decoding tolerates the line breaks that encryptAES's DEFAULT encoding adds.
        byte[] b1 = Base64.decode(strData.getBytes(), Base64.DEFAULT);

        Cipher cipher = Cipher.getInstance(AES_MODE);

        cipher.init(Cipher.DECRYPT_MODE, getAESKey(), new IvParameterSpec(getIV()));

        return new String(cipher.doFinal(b1));

    }

    public static byte[] getIV(){
        // The second half of the 64-character lowercase digest, characters 32 to 63, becomes 16 IV
        // bytes.
        return hexToByteArray(shaEncrypt(strAES).substring(32,64));
    }

    public static SecretKeySpec getAESKey() {
        // The first 32 hex characters become 16 bytes, an AES-128 key.
        byte[] a = hexToByteArray(shaEncrypt(strAES).substring(0,32));
        return new SecretKeySpec(a, "AES/CBC/PKCS7Padding");
    }

    public static byte[] getAESKeyByBytes() {
        return hexToByteArray(shaEncrypt(strAES).substring(0,32));
    }

    /**
     * This returns lowercase hex through bytes2Hex, unlike AESCryptUtil.shaEncrypt, which returns
     * uppercase.
     */
    public static String shaEncrypt(String text) {
        byte[] input = text.getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(input);
            input = md.digest();
            input = bytes2Hex(input).getBytes();
            return new String(input);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;

        for(int i = 0; i < bts.length; ++i) {
            tmp = Integer.toHexString(bts[i] & 255);
            // Integer.toHexString drops leading zeros, so 0x0a gives "a" and is padded to "0a".
            if(tmp.length() == 1) {
                des = des + "0";
            }

            des = des + tmp;
        }

        return des;
    }

    public static byte[] hexToByteArray(String hex) {
        // An odd-length string is padded at the front, so "abc" is read as "0abc" and becomes the
        // bytes 0x0a and 0xbc.
        if(hex.length() % 2 != 0) {
            hex = "0" + hex;
        }

        byte[] b = new byte[hex.length() / 2];

        for(int i = 0; i < b.length; ++i) {
            int j = i * 2;
            int k = Integer.parseInt(hex.substring(j, j + 2), 16);
            // Values 128 to 255 wrap to negative bytes, which preserves the same bit pattern.
            b[i] = (byte)k;
        }

        return b;
    }

    /* 新Key方式
     * */

    public String EncryptAES(String Input_String) {
        // This uses the same key and IV as encryptAES, but returns null on failure instead of "".
        byte[] return_AES_byte = null;
        try {
            IvParameterSpec IV = new IvParameterSpec(getIV());
            SecretKeySpec KS = new SecretKeySpec(getAESKeyByBytes(), "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, KS, IV);
            return_AES_byte = c.doFinal(Input_String.getBytes());
            return Base64.encodeToString(return_AES_byte, Base64.DEFAULT);

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The IV and key are supplied by the caller rather than derived from strAES; any failure, such
     * as a bad key length or bad padding, returns null.
     */
    private static byte[] DecryptAES(byte[] IV, byte[] key, byte[] AES) {
        byte[] AA = null;
        try {
            IvParameterSpec IV2 = new IvParameterSpec(IV);
            SecretKeySpec KS = new SecretKeySpec(key, "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, KS, IV2);
            AA = c.doFinal(AES);

        } catch (Exception ex) {
            return null;
        }
        return AA;
    }

}
