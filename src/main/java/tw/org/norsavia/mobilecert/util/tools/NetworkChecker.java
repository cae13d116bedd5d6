/*
 * Builds on that check to warn the user when no network is found: each isNetworkAvailable variant
 * shows a long toast with the error text and, if one is given, dismisses a dialog.
 * setOnNetworkListener registers a connectivity broadcast receiver that runs the listener's action
 * whenever a change leaves a connection up; closeListener unregisters it.
 */
package tw.org.norsavia.mobilecert.util.tools;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.Toast;

public class NetworkChecker extends Network {

    private Context context;
    private String errorText;
    private BroadcastReceiver broadcast;

    private NetworkChecker(Context context) {
        super(context);
        this.context = context;
        errorText = "偵測不到網路";
    }

    /**
     * Returns a new checker on every call rather than a shared one.
     */
    public static NetworkChecker getInstance(Context context) {
        return new NetworkChecker(context);
    }

    @Override
    public boolean isNetworkAvailable() {
        boolean state = isNetwork();
        if (!state)
            showNoNetworkText();
        return state;
    }

    @Override
    public boolean isNetworkAvailable(Dialog dialog) {
        boolean state = isNetwork();
        if (!state) {
            showNoNetworkText();
            if (dialog != null)
                dialog.dismiss();
        }
        return state;
    }

    public boolean isNetworkAvailable(LoadingDialogUtil dialog) {
        boolean state = isNetwork();
        if (!state) {
            showNoNetworkText();
            if (dialog != null)
                dialog.dismiss();
        }
        return state;
    }

    private void showNoNetworkText() {
        Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
    }

    /**
     * Any existing receiver is unregistered first, so at most one stays registered. The receiver
     * calls isNetworkAvailable, so a change to offline also shows the toast.
     */
    public void setOnNetworkListener(final OnNetworkListener listener) {
        if (broadcast != null)
            closeListener();
        broadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isNetworkAvailable())
                    listener.setAction();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(broadcast, intentFilter);
    }

    /**
     * Call only after setOnNetworkListener; Android's unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public void closeListener() {
        context.unregisterReceiver(broadcast);
        broadcast = null;
    }

    /**
     * Affects only toasts shown after this call.
     */
    public NetworkChecker setErrorText(String text) {
        errorText = text;
        return this;
    }
}
