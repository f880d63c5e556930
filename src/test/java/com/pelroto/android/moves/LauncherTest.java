/*
 * Resolves the manifest's launcher activity through the package manager, starts it with that
 * launch intent and checks that it is LoginActivity showing both entry buttons.
 */
package com.pelroto.android.moves;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starts the launcher activity named in the manifest and prints what its screen shows. */
public class LauncherTest extends AppTest {

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the resolved intent, not a hard-coded name, so a manifest change to
        // the launcher is caught by the equality assert below.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        idle();
        String screen = screenText(activity);
        System.out.println("=== " + launcher.getSimpleName() + " shows ===\n" + screen);
        assertEquals(LoginActivity.class, launcher);
        assertTrue(screen, screen.contains("Log in") && screen.contains("Sign up"));
    }
}
