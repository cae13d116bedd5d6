/*
 * Contract for checking connectivity, optionally closing a dialog when offline.
 */
package tw.org.norsavia.mobilecert.util.tools;

import android.app.Dialog;

public interface Net {

    boolean isNetwork();

    boolean isNetworkAvailable();

    boolean isNetworkAvailable(Dialog dialog);
}
