package tw.org.norsavia.mobilecert.util.tools;

/**
 * Callback that NetworkChecker runs when a connectivity change finds a connection.
 */
public interface OnNetworkListener {
    void setAction();
}
