/*
 * Signs and verifies text with RSA keys over SHA-1, passing keys and signatures around as Base64
 * strings. sign decodes a PKCS#8 private key and returns a Base64 signature of the content's
 * bytes. Both doCheck overloads decode an X.509 public key and check a Base64 signature against
 * the content; one takes a charset, the other fixes UTF-8. Each method catches every exception,
 * prints it, and returns null or false instead of throwing.
 */
package tw.org.norsavia.mobilecert.util.rsa;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RSASignature {

    /**
     * Algorithm name passed to Signature.getInstance by all three methods, so the signer and the
     * verifier always agree on it.
     */
    public static final String SIGN_ALGORITHMS = "SHA1WithRSA";

    /**
     * The charset must match the one the verifier uses; otherwise the signed bytes differ and
     * verification fails.
     */
    public static String sign(String content, String privateKey, String charset) {
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            PrivateKey priKey = KeyFactory.getInstance("RSA").generatePrivate(priPKCS8);
            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
            signature.initSign(priKey);
            signature.update(content.getBytes(charset));
            byte[] signed = signature.sign();
            // Base64.DEFAULT wraps the output with line breaks, which Base64.decode in doCheck
            // accepts.
            return Base64.encodeToString(signed, Base64.DEFAULT);
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false both for a mismatch and for any error such as a bad key, bad Base64 or unknown
     * charset, so callers cannot tell them apart.
     */
    public static boolean doCheck(String content, String sign, String publicKey, String charset) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
            signature.initVerify(pubKey);
            signature.update(content.getBytes(charset));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        }

        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same steps as the charset overload, with the charset fixed to "UTF-8".
     */
    public static boolean doCheck(String content, String sign, String publicKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
            signature.initVerify(pubKey);
            signature.update( content.getBytes("UTF-8") );
            return signature.verify( Base64.decode(sign,Base64.DEFAULT) );
        }

        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
