package alnedex.inceptum.proximity;

import java.lang.reflect.Field;

import alnedex.inceptum.utilslib.DeviceControl;

/**
 * Test helper: the app's process-wide singletons outlive a Robolectric test; dropping them before
 * a test makes them load again from that test's application and preferences.
 */
public final class Singletons {
    private Singletons() {
    }

    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{Settings2.class, DeviceControl.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
