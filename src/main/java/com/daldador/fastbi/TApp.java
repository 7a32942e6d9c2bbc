/*
 * Application that keeps a static reference to itself for getInstance and registers with PushAgent
 * on start; a successful registration stores the device token in the cache under push_token.
 */
package com.daldador.fastbi;

import android.app.Application;

import com.daldador.fastbi.utils.CookieUtils;
import com.umeng.message.PushAgent;

/**
 * 应用入口: 注册推送, 缓存设备 token
 */
public class TApp extends Application {

  private static TApp instance;

  public static TApp getInstance() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;

    PushAgent.getInstance(this).register(new PushAgent.RegisterCallback() {

      @Override
      public void onSuccess(String deviceToken) {
        CookieUtils.getInstance().setCache("push_token", deviceToken);
      }
    });
  }
}
