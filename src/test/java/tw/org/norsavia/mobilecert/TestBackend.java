package tw.org.norsavia.mobilecert;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import tw.org.norsavia.mobilecert.util.CertNotificationManager;
import tw.org.norsavia.mobilecert.util.MSALAuthManager;

/**
 * The stand-in server (stubs/server/StubServer.java) in the test JVM, started once from surefire's
 * stub.data, stub.keystore and stub.password (a second sandbox class loader reuses it), and a clean
 * start per test.
 */
public class TestBackend {
    /** Settings.Secure.ANDROID_ID of the test device; data.json binds certificates to it. */
    public static final String DEVICE_ID = "a1b2c3d4e5f60718";

    /**
     * Call first in every test: reloads the server's data, sets the device ID and drops the app's
     * process-wide singletons (they keep the first test's Context and state).
     */
    public static void reset() {
        try {
            StubServer.start(System.getProperty("stub.data"), System.getProperty("stub.keystore"), System.getProperty("stub.password"));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        StubServer.reset();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        clearStatic(UserSingleton.class, "instance");
        clearStatic(CertNotificationManager.class, "instance");
        clearStatic(MSALAuthManager.class, "instance");
        clearStatic(EventBus.class, "defaultInstance");
    }

    /** Idles the main looper until the condition holds; fails after about 20 seconds. */
    public static void waitFor(BooleanSupplier condition, String what) {
        // Counted, not timed: Robolectric's clock stands still while the looper is paused.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static void clearStatic(Class<?> clazz, String strField) {
        try {
            Field field = clazz.getDeclaredField(strField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
