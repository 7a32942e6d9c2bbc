/*
 * Collects parameters and headers for one request, then runs HttpConnection.request on a new
 * thread and posts the result to the main looper of the given context. The cached token, when not
 * empty, is added as an Authorization header at execute time, so a token cached after construction
 * is still sent. Any IOException becomes code -1 with a fixed message, so a set listener is called
 * once whether or not the server answered.
 */
package com.daldador.fastbi.http;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.daldador.fastbi.utils.CookieUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 后台执行请求, 在主线程回调结果; 以 / 开头的地址相对于缓存的服务器地址
 */
public class HttpDataTask {

  private final HttpConnection.HttpMethod method;
  private final String url;
  private final Context context;
  private final Map<String, Object> params = new LinkedHashMap<String, Object>();
  private final Map<String, String> headers = new LinkedHashMap<String, String>();
  private OnTaskFinishListener listener;

  public HttpDataTask(HttpConnection.HttpMethod method, String url, Context context) {
    if (url.startsWith("/")) {
      String ip = CookieUtils.getInstance().getCache(CookieUtils.CACHE_IP);
      if (!ip.toLowerCase().startsWith("http")) {
        ip = "http://" + ip;
      }
      url = ip + url;
    }
    this.method = method;
    this.url = url;
    this.context = context;
  }

  public void addParam(String key, Object value) {
    params.put(key, value);
  }

  public void addHeader(String key, String value) {
    headers.put(key, value);
  }

  public void setOnTaskFinishListener(OnTaskFinishListener listener) {
    this.listener = listener;
  }

  public void execute() {
    String token = CookieUtils.getInstance().getCache(CookieUtils.CACHE_TOKEN);
    if (!TextUtils.isEmpty(token)) {
      headers.put("Authorization", "Token " + token);
    }
    final Handler handler = new Handler(context.getMainLooper());
    new Thread(new Runnable() {

      @Override
      public void run() {
        int code;
        String body;
        try {
          HttpConnection.Response response = HttpConnection.request(method, url, params, headers);
          code = response.code;
          body = response.body;
        } catch (IOException e) {
          code = -1;
          body = "无法连接服务器!";
        }
        final int retCode = code;
        final String serverInfo = body;
        handler.post(new Runnable() {

          @Override
          public void run() {
            if (listener != null) {
              listener.onFinish(retCode, serverInfo, null);
            }
          }
        });
      }
    }).start();
  }
}
