/*
 * Encrypts and decrypts strings with AES/CBC using a key and IV both derived from a pass string.
 * shaEncrypt turns the pass into a 64-character uppercase SHA-256 hex string. The public
 * encrypt/decrypt take the first 32 hex characters, lowercased, as raw key bytes and the next 16
 * as IV bytes. Ciphertext travels as unwrapped Base64.
 */
package tw.org.norsavia.mobilecert.util.encrypt;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptUtil {

    private static final String CipherMode = "AES/CBC/PKCS7Padding";

    // 建立加密Key
    private static SecretKeySpec createKey(String key) {
        // A null pass part is treated as empty and then padded.
        if(key==null)
            key = "";

        // 合併成32碼
        StringBuffer sb = new StringBuffer(32);
        sb.append(key);
        // The string is padded with '0' or cut to exactly 32 characters; since these are ASCII hex
        // digits, UTF-8 gives 32 bytes, an AES-256 key.
        while (sb.length() < 32) {
            sb.append("0");
        }
        if (sb.length() > 32) {
            sb.setLength(32);
        }

        // 轉成位元資訊(byte)
        byte[] data = null;

        try {
            data = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new SecretKeySpec(data, "AES");
    }

    private static IvParameterSpec createIV(String iv) {
        if(iv==null)
            iv = "";

        // 合併成16碼
        StringBuffer sb = new StringBuffer(16);
        sb.append(iv);
        // This follows the same pad-or-cut rule as createKey, to the 16 bytes that CBC needs as
        // its IV.
        while (sb.length() < 16) {
            sb.append("0");
        }
        if (sb.length() > 16) {
            sb.setLength(16);
        }

        // 轉成位元資訊(byte)
        byte[] data = null;

        try {
            data = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new IvParameterSpec(data);
    }

    // 加密 (原始)
    private static byte[] encrypt(byte[] in, String pass) {
        try {
            // Both slices come from the same digest, so the same pass always yields the same key
            // and IV, and identical plaintexts give identical ciphertexts.
            String strKey =shaEncrypt(pass).substring(0,32).toLowerCase();
            String strIV = shaEncrypt(pass).substring(32,48).toLowerCase();

            SecretKeySpec skeySpec = createKey(strKey);
            IvParameterSpec ivSpec = createIV(strIV);

            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            return cipher.doFinal(in);
        } catch (Exception e) {
            e.printStackTrace();
            // Any cipher or digest failure is printed and reported as null, which the public
            // encrypt then hands to Base64.
            return null;
        }
    }

    // 加密
    public static String encrypt(String data, String pass) {
        byte[] in=null;
        try {
            in = data.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] out = encrypt(in, pass);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    // 解密 (原始)
    private static byte[] decrypt(byte[] in, String pass) {
        try {
            String strKey =shaEncrypt(pass).substring(0,32).toLowerCase();
            String strIV = shaEncrypt(pass).substring(32,48).toLowerCase();

            SecretKeySpec skeySpec = createKey(strKey);
            IvParameterSpec ivSpec = createIV(strIV);

            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec,ivSpec);

            return cipher.doFinal(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 解密
    public static String decrypt(String data, String pass) {
        byte[] clean=null;
        try {
            // NO_WRAP matches the encoding used by encrypt. If the Base64 is bad, clean stays
            // null, doFinal throws, and the method returns null.
            clean = Base64.decode(data.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] out = decrypt(clean, pass);
        String res = null;

        // Null here means a wrong pass, corrupted data or bad Base64; callers receive null rather
        // than an exception.
        if (out != null) {
            try {
                res = new String(out, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    // 將byte[]格式的字串 -> Hex字串 (例：0x446f6a6f20424a -> 446F6A6F20424A)
    private static String byte2hex(byte[] buf) {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; i++) {
            // A byte below 0x10 gets a leading zero so each byte is exactly two characters: 0x0a
            // becomes "0A", and a 32-byte digest becomes 64 characters.
            if ((buf[i] & 0xff) < 0x10)
                strbuf.append("0");

            strbuf.append(Integer.toHexString(buf[i] & 0xff));
        }

        return strbuf.toString().toUpperCase();
    }

    // 將Hex字串 -> byte[]格式的字串 (例：446F6A6F20424A -> 0x446f6a6f20424a)
    private static byte[] hex2byte(String str) {
        str = (str != null) ? str.toLowerCase() : "";
        // The lowercased input is read two characters at a time; an odd final character is
        // dropped, so "ABC" yields the single byte 0xAB.
        if (str.length() < 2)
            return new byte[0];
        byte[] buf = new byte[str.length() / 2];
        int i;
        for (i = 0; i < buf.length; i++) {
            String tmp = str.substring(i * 2, i * 2 + 2);
            buf[i] = (byte)(Integer.parseInt(tmp, 16) & 0xff);
        }
        return buf;
    }

    // 抓取偏移量
    private static byte[] getIV(String strKey) {
        // This decodes 16 hex characters into 8 bytes, unlike createIV, which uses the characters
        // themselves as bytes.
        return hex2byte(shaEncrypt(strKey).substring(32,48));
    }

    // 抓取密鑰
    private static byte[] getAESKey(String strKey) {
        return hex2byte(shaEncrypt(strKey).substring(0,32));
    }

    //SHA256 加密
    public static String shaEncrypt(String text) {
        // getBytes() uses the platform default charset, so the digest of non-ASCII text depends on
        // it. A null text throws a NullPointerException.
        byte[] input = text.getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(input);
            input = md.digest();
            input = byte2hex(input).getBytes();
            return new String(input);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
