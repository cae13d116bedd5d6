/*
 * Supplies the connectivity check shared by subclasses: isNetwork walks every network that
 * ConnectivityManager reports and returns true as soon as one is connected, or false if none is.
 * Subclasses provide both isNetworkAvailable variants.
 */
package tw.org.norsavia.mobilecert.util.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class Network implements Net {

    private Context context;

    public Network(Context context) {
        this.context = context;
    }

    @Override
    public boolean isNetwork() {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.Network[] networks = connMgr.getAllNetworks();
        for (android.net.Network network : networks) {
            NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                return true;
            }
        }
        return false;
    }
}
