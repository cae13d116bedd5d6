/*
 * Generates a 2048-bit RSA key pair when constructed and proves it works before the object can be
 * used. It encrypts the transformation name with the public key and decrypts the result with the
 * private key, so any provider or key failure surfaces as a constructor exception. The pair is
 * kept for the object's lifetime, and both getters return its encoded form as single-line Base64.
 */
package tw.org.norsavia.mobilecert;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

//手機產生的RSA 2048金鑰對，產生後先以加解密確認可用
public class RSACipher {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private final KeyPair keyPair;

    public RSACipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        // Round-trip check: the decrypted bytes are discarded, because only an exception here
        // matters.
        byte[] check = cipher.doFinal(TRANSFORMATION.getBytes());
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        cipher.doFinal(check);
    }

    //目前只提供 "base64" 格式
    public String getPublicKey(String strFormat) {
        // equals is called on the literal, so a null format returns null instead of throwing.
        if (!"base64".equals(strFormat)) return null;
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public String getPrivateKeyByBase64() {
        return Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP);
    }
}
