/*
 * Base class for the app's Robolectric tests. Before each test it sets the static instance fields
 * of the cookie cache, the progress dialog and the activity list to null by reflection, so each
 * getter builds a fresh object. It also gives tests a polling wait that drains the main looper.
 */
package com.daldador.fbitv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daldador.fbitv.utils.ActivityUtils;
import com.daldador.fbitv.utils.CookieUtils;
import com.daldador.fbitv.view.MyProgressDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Each test starts clean: the app's singletons outlive a test in one JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void resetStatics() throws Exception {
        setStatic(CookieUtils.class, "instance", null);
        setStatic(MyProgressDialog.class, "mMyProgressDialog", null);
        setStatic(ActivityUtils.class, "instance", null);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on cls itself, so name must match the
        // private static field exactly; renaming that field breaks every test's setup.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, as work from other threads arrives. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 15 seconds, checking every 20 ms. Idling the main looper runs callbacks
        // posted from background threads, which the condition may depend on.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
