/*
 * Single-method listener that hands one value of type T back.
 */
package tw.org.norsavia.mobilecert.util;

public interface Callback<T> {

    void callback(T data);
}
