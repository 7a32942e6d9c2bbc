/*
 * Checks that starting the app's launcher activity with an empty cache opens LoginActivity.
 */
package com.daldador.fastbi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppHarness {

  @Test
  public void launchingWithNothingCachedShowsTheLoginScreen() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // The launcher class is read from the launch intent rather than named, so the test follows
    // whatever the manifest declares.
    Robolectric.buildActivity(Class.forName(startedName(launch)).asSubclass(Activity.class), launch).setup();
    assertEquals(LoginActivity.class.getName(), startedName(nextStarted()));
  }
}
