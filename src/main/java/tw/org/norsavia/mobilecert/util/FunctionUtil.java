package tw.org.norsavia.mobilecert.util;

import android.content.Context;
import android.provider.Settings;

import tw.org.norsavia.mobilecert.util.encrypt.AESCryptUtil;

/**
 * AES text on AESCryptUtil, keyed by the user's ID number ("" for local preferences). The third
 * argument tells the Base64 form: false is the standard alphabet (what the app sends to the server
 * and keeps in preferences), true the URL-safe one (what the server and the QR code send back, the
 * stored PIN and MobileCertReturn). Decrypting with true also reads the standard form.
 */
public class FunctionUtil {

    public String encryptByAES(String strData, String strKey, boolean isUrlSafe) {
        String strEncode = AESCryptUtil.encrypt(strData, strKey);
        return isUrlSafe ? strEncode.replace('+', '-').replace('/', '_') : strEncode;
    }

    public String dencryptByAES(String strData, String strKey, boolean isUrlSafe) {
        if (strData == null) return null;
        return AESCryptUtil.decrypt(isUrlSafe ? strData.replace('-', '+').replace('_', '/') : strData, strKey);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
