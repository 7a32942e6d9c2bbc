/*
 * Main screen that shows the server's mobile BI page in a WebBrowserFragment, using the cached url
 * and token. onResume sends the user to login when LoginUtils reports no session. Otherwise it
 * reloads the page when needRefresh is set, shows the tab bar only if a book is cached, and posts
 * the push token. The title buttons refresh the page or log out, and the browser tab opens the
 * approval page for the cached ERP code and book in WebBrowserActivity. Pressing back twice within
 * 2000 ms ends the process.
 */
package com.daldador.fastbi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.daldador.fastbi.http.HttpConnection;
import com.daldador.fastbi.http.HttpDataTask;
import com.daldador.fastbi.http.OnTaskFinishListener;
import com.daldador.fastbi.utils.CookieUtils;
import com.daldador.fastbi.utils.LoginUtils;
import com.daldador.fastbi.utils.ShowLoginUtils;
import com.daldador.fastbi.web.WebBrowserActivity;
import com.daldador.fastbi.web.WebBrowserFragment;
import com.umeng.message.PushAgent;

/**
 * 主页
 * 
 */
public class MainActivity extends TActivity {

  public static final String KEY_NEED_REFRESH = "need_refresh";

  /**
   * Starts true so the first onResume loads the page. After that, only a new intent carrying
   * KEY_NEED_REFRESH as true causes a reload.
   */
  private boolean needRefresh = true;

  private View titleLayout;
  
  private View tabLayout;
  
  private long lastBackPressTime = 0;
  
  private WebBrowserFragment fragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    titleLayout = findViewById(R.id.titleLayout);
    
    tabLayout = findViewById(R.id.tabLayout);
    
    findViewById(R.id.titleRefresh).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        refreshPage();
      }
    });

    findViewById(R.id.titleLogout).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        LoginUtils.logout(MainActivity.this);
      }
    });
    
    findViewById(R.id.tvBrowser).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        showWebPage();
      }
    });
    
    PushAgent.getInstance(this).onAppStart();
  }
  
  private void showWebPage() {
    Intent intent = new Intent(this, WebBrowserActivity.class);
    Bundle bundle = new Bundle();
    String ip = CookieUtils.getInstance().getCache("url");
    if (!ip.toLowerCase().startsWith("http")) {
      ip = "http://" + ip;
    }
    ip = ip + "/bi/phone.html#/dj/approval/main?username="
      + CookieUtils.getInstance().getCache("erp") + "&datakey=" + CookieUtils.getInstance().getCache("book");
    bundle.putBoolean("open_in_new_activity", false);
    bundle.putString("web_url", ip);
    bundle.putBoolean("web_show_divider", true);
    bundle.putBoolean("web_fullscreen", false);
    bundle.putBoolean("web_direct_close", true);
    bundle.putString("web_title", "审批");
    bundle.putBoolean("web_const_title", true);
    bundle.putBoolean("web_no_cache", false);
    intent.putExtras(bundle);
    startActivity(intent);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent != null) {
      // A new intent without the extra yields false, which suppresses the next reload.
      needRefresh = intent.getBooleanExtra(KEY_NEED_REFRESH, false);
    }
  }

  private void refreshPage() {
    String ip = CookieUtils.getInstance().getCache("url");
    if(!ip.toLowerCase().startsWith("http")) {
      ip = "http://" + ip;
    }

    String url = ip + "/bi/phone.html#/list?mode=app&token="+CookieUtils.getInstance().getCache("token");
    // A new fragment is built on every refresh and handed to showFragment under the tag "webview",
    // with the token embedded in its URL.
    fragment = new WebBrowserFragment();
    fragment.openInNewActivity = true;
    fragment.fullscreen = true;
    fragment.needShowDivider = false;
    fragment.asRoot = true;
    fragment.cannotCloseInNewActivity = true;
    fragment.url = url;
    showFragment(R.id.layout, fragment, "webview", false, ANIM_TYPE.NULL);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Returning here leaves needRefresh untouched, so the page still loads on the first resume
    // after login.
    if (!LoginUtils.hasLogin()) {
      ShowLoginUtils.showLoginAty(this);
      return;
    }

    if (needRefresh) {
      refreshPage();
    }
    // Cleared after the check so ordinary resumes, such as coming back from WebBrowserActivity,
    // keep the current page.
    needRefresh = false;
    
    // The tab bar is shown only when a book was chosen at login; an empty cached "book" hides it.
    if(TextUtils.isEmpty(CookieUtils.getInstance().getCache("book"))) {
      tabLayout.setVisibility(View.GONE);
    } else {
      tabLayout.setVisibility(View.VISIBLE);
    }
    
    update_push_token();
  }

  /**
   * Runs on every resume that passes the login check. It posts platform 0 and the cached push
   * token and ignores the response.
   */
  private void update_push_token() {
    String f_push_token = CookieUtils.getInstance().getCache("push_token");
    // Only null skips the request; an empty string is still posted.
    if(f_push_token == null) {
      return ;
    }
    HttpDataTask task = new HttpDataTask(HttpConnection.HttpMethod.POST, "/api/rest/user/push_token/", mContext);
    task.addParam("platform", 0);
    task.addParam("token", f_push_token);
    task.setOnTaskFinishListener(new OnTaskFinishListener() {
      
      @Override
      public void onFinish(int retCode, String serverInfo, Object formatResult) {
        // do nothing
      }
    });
    task.execute();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onBack() {
    // lastBackPressTime starts at 0, so the first press always shows the toast and records the
    // time. A second press within 2000 ms, e.g. 1500 ms later, finishes the activity and exits the
    // process.
    if (System.currentTimeMillis() - lastBackPressTime > 2000) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(MainActivity.this.getApplicationContext(), "再按一次后退键退出程序", Toast.LENGTH_SHORT).show();
        }
      });

      lastBackPressTime = System.currentTimeMillis();
    } else {
      finish();
      System.exit(0);
    }
  }
}
