/*
 * Stand-in for the push SDK's PushAgent: the only served build of that SDK fails JVM verification
 * and needs its maker's cloud. This one reaches no service: register makes a device token once,
 * keeps it in the app's preferences and hands it to the callback on the main thread.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.UUID;

public class PushAgent {

  public interface RegisterCallback {
    void onSuccess(String deviceToken);
  }

  private final Context context;

  private PushAgent(Context context) {
    this.context = context.getApplicationContext();
  }

  public static PushAgent getInstance(Context context) {
    return new PushAgent(context);
  }

  /** Counts an app start in the real service; there is nothing to count here. */
  public void onAppStart() {
  }

  public void register(final RegisterCallback callback) {
    SharedPreferences preferences = context.getSharedPreferences("push_agent", Context.MODE_PRIVATE);
    String token = preferences.getString("device_token", null);
    if (token == null) {
      token = UUID.randomUUID().toString().replace("-", "");
      preferences.edit().putString("device_token", token).commit();
    }
    final String deviceToken = token;
    new Handler(context.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        callback.onSuccess(deviceToken);
      }
    });
  }
}
