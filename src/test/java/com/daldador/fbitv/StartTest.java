/*
 * Checks the app's entry path. The application class is TApp, and the package's launch intent
 * targets MainActivity. That activity, started with an empty cache, starts LoginActivity, and the
 * login form has the ip field.
 */
package com.daldador.fbitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestCase {

    @Test
    public void launcherWithNoTokenOpensLogin() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TApp);
        // The launch intent is resolved from the manifest Robolectric loaded, so this also checks
        // the launcher intent filter.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.daldador.fbitv");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.ip));
    }
}
