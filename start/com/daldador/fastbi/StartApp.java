/*
 * The start example, not a test: Robolectric stands in for the Android device. It launches the
 * launcher activity, follows each activity the app starts, prints each screen's activity name and
 * saves the screen as target/screens/N-Name.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.daldador.fastbi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric render views for real, so the saved PNGs hold actual
 * pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    Map<String, Object> settings = new HashMap<String, Object>();
    // Set before any activity is built, so the setting is in place for SDK code the screens run
    // during setup.
    settings.put(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, "false");
    QbSdk.initTbsSettings(settings);

    new File("target/screens").mkdirs();
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // Ends when no activity was started or after ten screens, so screens that start each other in
    // a cycle still stop.
    for (int screen = 1; intent != null && screen <= 10; screen++) {
      Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(type, intent).setup().get();
      // Runs tasks posted to the main thread during setup before the screen is captured.
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("Screen " + screen + ": " + type.getSimpleName());
      View root = activity.getWindow().getDecorView();
      // createBitmap rejects a zero width or height, so this relies on setup() having laid out the
      // window.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream("target/screens/" + screen + "-" + type.getSimpleName() + ".png")) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      // Takes the oldest recorded start intent, or null when none is left; other starts by the
      // same screen come up on later rounds.
      intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
  }
}
