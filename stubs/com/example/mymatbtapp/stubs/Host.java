// Stand-in for the Android host's part under Robolectric: the Bluetooth permission that the user
// grants, the bound BTLEService that Android would create, and real time passing on the main looper.
package com.example.mymatbtapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.example.mymatbtapp.BTLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

public class Host {
    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BTLEService service = Robolectric.setupService(BTLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTLEService.class), service.onBind(null));
    }

    /** Runs the main looper as real time passes, until done or millis are over; says whether done. */
    public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
