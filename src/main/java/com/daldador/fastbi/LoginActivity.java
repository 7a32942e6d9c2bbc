/*
 * Collects a server address, user name and password, prefilled from the CookieUtils cache, and
 * posts them to the server's login endpoint through HttpDataTask. A 200 response carrying a token
 * caches the address and credentials and clears any earlier token, book and ERP code. If the user
 * has no books, the token is cached and MainActivity opens at once. Otherwise BooksAlert lets the
 * user pick a book, which is sent to setDB; the token, book id and ERP code are cached only once
 * that call succeeds. Between the two requests the token lives only in t_token.
 */
package com.daldador.fastbi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daldador.fastbi.http.HttpConnection;
import com.daldador.fastbi.http.HttpDataTask;
import com.daldador.fastbi.http.OnTaskFinishListener;
import com.daldador.fastbi.utils.CookieUtils;
import com.daldador.fastbi.utils.JsonUtils;
import com.daldador.fastbi.view.BookListener;
import com.daldador.fastbi.view.BooksAlert;
import com.daldador.fastbi.view.DJBook;
import com.daldador.fastbi.view.MyProgressDialog;

import java.util.List;

/**
 * 登录页面
 *
 */
public class LoginActivity extends TActivity {

  private EditText etIP; // 服务器IP

  private EditText etUserName; // 用户名

  private EditText etPassword; // 密码
  
  private MyProgressDialog myProgressDialog;
  
  /**
   * Token from the login response, held here until a book is chosen or skipped so that the cached
   * "token" is not written by login itself.
   */
  private String t_token;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    etIP = findViewById(R.id.ip);
    etUserName = findViewById(R.id.username);
    etPassword = findViewById(R.id.password);
    
    // Values come from the cache written after the last successful login, so a returning user only
    // has to press the button.
    etIP.setText(CookieUtils.getInstance().getCache("url"));
    etUserName.setText(CookieUtils.getInstance().getCache("name"));
    etPassword.setText(CookieUtils.getInstance().getCache("password"));

    // 登陆事件
    findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        login();
      }
    });

    // Enter on the password field also submits. Only ACTION_UP triggers, so one key press calls
    // login once instead of on both down and up.
    etPassword.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
          // 处理事件
          login();
          return true;
        }
        return false;
      }
    });
    // Created once and shared by login and setBook, whose callbacks both cancel it.
    myProgressDialog = MyProgressDialog.createProgressDialog(this, "登录中...");
  }

  /**
   * Validates the fields in order: address, then user name, then password. The first empty field
   * shows a toast and stops the request.
   */
  private void login() {
    String ip = etIP.getText().toString().trim();
    String userName = etUserName.getText().toString().trim();
    String password = etPassword.getText().toString().trim();
    if (TextUtils.isEmpty(ip)) {
      Toast.makeText(LoginActivity.this, "地址不能为空!", Toast.LENGTH_SHORT).show();
      return;
    }
    while(ip.endsWith("/")) {
      ip = ip.substring(0, ip.length()-1);
    }
    if (TextUtils.isEmpty(userName)) {
      Toast.makeText(LoginActivity.this, "用户名不能为空!", Toast.LENGTH_SHORT).show();
      return;
    }
    if (TextUtils.isEmpty(password)) {
      Toast.makeText(LoginActivity.this, "密码不能为空!", Toast.LENGTH_SHORT).show();
      return;
    }
    
    if(!ip.toLowerCase().startsWith("http")) {
      ip = "http://" + ip;
    }
    
    HttpDataTask task = new HttpDataTask(HttpConnection.HttpMethod.POST,
        ip + "/api/rest/user/login/", mContext);
    task.addParam("username", userName);
    task.addParam("password", password);
    task.addHeader("login-type", "mobile_app");
    myProgressDialog.show();
    // The anonymous listener needs an effectively final copy because ip is reassigned above.
    final String finalIp = ip;
    task.setOnTaskFinishListener(new OnTaskFinishListener() {

      @Override
      public void onFinish(int retCode, String serverInfo, Object formatResult) {
        // The dialog is closed first so it disappears on every outcome, including a parse failure.
        if(myProgressDialog != null && myProgressDialog.isShowing()) {
          myProgressDialog.cancel();
        }
        if(retCode == 200) {
          try {
            // A null result or a missing token ends in the same "登录失败" toast, either through the
            // empty check or through the exception caught below.
            LoginResult result = JsonUtils.json2bean(serverInfo, LoginResult.class);
            String token = result.token;
            User user = result.user;
            if(!TextUtils.isEmpty(token)) {
              t_token = token;
              // 缓存
              CookieUtils.getInstance().setCache("url", finalIp);
              CookieUtils.getInstance().setCache("name", userName);
              CookieUtils.getInstance().setCache("password", password);
              
              // Clears the previous session's selection so a new login never reuses an old token,
              // book or ERP code.
              CookieUtils.getInstance().setCache("token", "");
              CookieUtils.getInstance().setCache("book", "");
              CookieUtils.getInstance().setCache("erp", "");
              
              showBooks(user);
            } else {
              Toast.makeText(LoginActivity.this, "登录失败!", Toast.LENGTH_SHORT).show();
            }
          } catch (Exception e) {
            Toast.makeText(LoginActivity.this, "登录失败!", Toast.LENGTH_SHORT).show();
          }
        } else {
          // On a non-200 code the server's text is shown as it came back.
          Toast.makeText(LoginActivity.this, serverInfo, Toast.LENGTH_SHORT).show();
        }
      }
    });
    task.execute();
  }
  
  /**
   * With null or empty djbooks there is nothing to choose: the token is cached and the main page
   * opens directly. Otherwise the choice made in BooksAlert continues in setBook.
   */
  private void showBooks(User user) {
    if(user.djbooks == null || user.djbooks.size() == 0) {
      CookieUtils.getInstance().setCache("token", t_token);
      loadMainPage();
      return;
    }
    BooksAlert dialog = new BooksAlert(this);
    dialog.show(user.djbooks, new BookListener() {
      
      @Override
      public void onSelect(DJBook book) {
        setBook(book);
      }
    });
  }
  
  private void setBook(final DJBook book) {
    // The token is cached before the setDB request and cleared again if it fails, so after a
    // failure the cached token is empty.
    CookieUtils.getInstance().setCache("token", t_token);
    String ip = CookieUtils.getInstance().getCache("url");
    if(!ip.toLowerCase().startsWith("http")) {
      ip = "http://" + ip;
    }
    HttpDataTask task = new HttpDataTask(HttpConnection.HttpMethod.POST,
        ip + "/api/rest/user/setDB/", mContext);
    // The book's entid is sent as db_name; on success the same entid becomes the cached "book".
    task.addParam("db_name", book.getEntid());
    myProgressDialog.show();
    task.setOnTaskFinishListener(new OnTaskFinishListener() {

      @Override
      public void onFinish(int retCode, String serverInfo, Object formatResult) {
        if(myProgressDialog != null && myProgressDialog.isShowing()) {
          myProgressDialog.cancel();
        }
        if(retCode == 200) {
          CookieUtils.getInstance().setCache("token", t_token);
          CookieUtils.getInstance().setCache("book", book.getEntid());
          CookieUtils.getInstance().setCache("erp", book.getErpcode());
          
          loadMainPage();
        } else {
          CookieUtils.getInstance().setCache("token", "");
          Toast.makeText(LoginActivity.this, serverInfo, Toast.LENGTH_SHORT).show();
        }
      }
    });
    task.execute();
  }
  
  /**
   * Passes KEY_NEED_REFRESH as true so MainActivity reloads its page, both on first start and
   * through onNewIntent when it already exists. No enter animation is used, and out_bottom is the
   * exit animation.
   */
  private void loadMainPage() {
    Intent intent = new Intent(this, MainActivity.class);
    Bundle bundle = new Bundle();
    bundle.putBoolean(MainActivity.KEY_NEED_REFRESH, true);
    intent.putExtras(bundle);
    startActivity(intent);
    this.overridePendingTransition(0, R.anim.out_bottom);
  }

  /**
   * Left empty so that onBack does nothing on the login screen.
   */
  @Override
  public void onBack() {
    // 不能回退键
  }
  
  /**
   * Target of JsonUtils.json2bean for the login reply, a token plus a user. The callback reads the
   * fields directly rather than through the getters.
   */
  private class LoginResult {
    private String token;

    private User user;

    public String getToken() {
      return token;
    }

    public void setToken(String token) {
      this.token = token;
    }

    public User getUser() {
      return user;
    }

    public void setUser(User user) {
      this.user = user;
    }
  }
  
  /**
   * Part of the login reply; djbooks decides whether the book picker is shown.
   */
  private class User {
    private List<DJBook> djbooks;

    private Profile profile;

    public List<DJBook> getDjbooks() {
      return djbooks;
    }

    public void setDjbooks(List<DJBook> djbooks) {
      this.djbooks = djbooks;
    }

    public Profile getProfile() {
      return profile;
    }

    public void setProfile(Profile profile) {
      this.profile = profile;
    }
  }

  private class Profile {
    private String custom1;

    public String getCustom1() {
      return custom1;
    }

    public void setCustom1(String custom1) {
      this.custom1 = custom1;
    }
  }
}
