/*
 * Drives LoginActivity through its form: field checks, logins with and without books, choosing a
 * book, server and network failures, fields filled from the cache, the Enter key and the back key.
 * Logins run against the harness server on other threads, so tests wait on the main looper for
 * toasts, dialogs or started activities.
 */
package com.daldador.fastbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daldador.fastbi.utils.CookieUtils;
import com.daldador.fastbi.view.MyProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppHarness {

  private LoginActivity activity;

  private void fillAndLogin(String ip, String user, String password) {
    // A fresh activity is built on each call, so repeated calls in one test each start from a new
    // form.
    activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.ip)).setText(ip);
    ((EditText) activity.findViewById(R.id.username)).setText(user);
    ((EditText) activity.findViewById(R.id.password)).setText(password);
    activity.findViewById(R.id.button).performClick();
  }

  private ListView booksShown() throws InterruptedException {
    // The book picker appears as an alert dialog once the login answer arrives; its list view is
    // read from the dialog's window.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    return (ListView) ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.listView);
  }

  @Test
  public void emptyFieldsAreRefusedWithoutSending() {
    // An address of a single space must be refused as empty.
    fillAndLogin(" ", "demo", "demo123");
    assertEquals("地址不能为空!", ShadowToast.getTextOfLatestToast());
    fillAndLogin(address, "", "demo123");
    assertEquals("用户名不能为空!", ShadowToast.getTextOfLatestToast());
    fillAndLogin(address, "demo", "");
    assertEquals("密码不能为空!", ShadowToast.getTextOfLatestToast());
    // None of the three refusals may show any dialog.
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void userWithoutBookIsLoggedInAndSentToTheMainPage() throws Exception {
    fillAndLogin(address + "//", "solo", "solo123");
    Intent main = waitForStarted();
    assertEquals(MainActivity.class.getName(), startedName(main));
    assertTrue(main.getBooleanExtra(MainActivity.KEY_NEED_REFRESH, false));
    assertEquals("http://" + address, cache().getCache(CookieUtils.CACHE_IP));
    assertEquals("solo", cache().getCache(CookieUtils.CACHE_NAME));
    assertEquals("solo123", cache().getCache(CookieUtils.CACHE_PASSWORD));
    assertTrue(server.sessions.containsKey(cache().getCache(CookieUtils.CACHE_TOKEN)));
  }

  @Test
  public void choosingABookSetsItOnTheServer() throws Exception {
    fillAndLogin(address, "demo", "demo123");
    ListView books = booksShown();
    // The demo user owns two books on the server; index 1 is the one with entid branch and erp
    // code E02, as the checks below show.
    assertEquals(2, books.getAdapter().getCount());
    assertEquals("分部账套", ((TextView) books.getAdapter().getView(1, null, books)).getText().toString());
    // Until a book is chosen the cached token is empty rather than unset.
    assertEquals("", cache().getCache(CookieUtils.CACHE_TOKEN));

    shadowOf(books).performItemClick(1);
    assertEquals(MainActivity.class.getName(), startedName(waitForStarted()));
    String token = cache().getCache(CookieUtils.CACHE_TOKEN);
    assertEquals("branch", server.sessions.get(token).book);
    assertEquals("branch", cache().getCache(CookieUtils.CACHE_BOOK));
    assertEquals("E02", cache().getCache(CookieUtils.CACHE_ERP));
  }

  @Test
  public void refusedBookClearsTheToken() throws Exception {
    fillAndLogin(address, "demo", "demo123");
    ListView books = booksShown();
    // Clearing the server's sessions makes the book request fail as if the login had expired.
    server.sessions.clear();
    shadowOf(books).performItemClick(0);
    waitFor(() -> "登录已失效".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("", cache().getCache(CookieUtils.CACHE_TOKEN));
    assertNull(nextStarted());
  }

  @Test
  public void failuresShowTheirMessage() throws Exception {
    fillAndLogin(address, "demo", "wrong");
    waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    // A refused password leaves the token unset, null rather than empty.
    assertNull(cache().getCache(CookieUtils.CACHE_TOKEN));

    ShadowToast.reset();
    server.stop();
    try {
      fillAndLogin(address, "demo", "demo123");
      waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
      assertEquals("无法连接服务器!", ShadowToast.getTextOfLatestToast());
    } finally {
      // The stopped server is dropped so the harness creates a new one for the next test.
      server = null;
    }
  }

  @Test
  public void formComesFromTheCacheEnterLogsInAndBackStays() throws Exception {
    cache().setCache(CookieUtils.CACHE_IP, "http://" + address);
    cache().setCache(CookieUtils.CACHE_NAME, "solo");
    cache().setCache(CookieUtils.CACHE_PASSWORD, "solo123");
    activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    assertEquals("solo", ((EditText) activity.findViewById(R.id.username)).getText().toString());

    // Back on the login page must leave it open.
    activity.onBackPressed();
    assertFalse(activity.isFinishing());

    EditText password = activity.findViewById(R.id.password);
    // Releasing Enter in the password field must log in just as the button does.
    password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    assertEquals(MainActivity.class.getName(), startedName(waitForStarted()));
  }

  @Test
  public void progressDialogKeepsTheMessageItIsGiven() {
    activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    MyProgressDialog dialog = MyProgressDialog.createProgressDialog(activity).setMessage("保存中...");
    dialog.show();
    // Window focus is given by hand before the message view is read.
    dialog.onWindowFocusChanged(true);
    assertEquals("保存中...", ((TextView) dialog.findViewById(R.id.tvProgressDialogMsG)).getText().toString());
  }
}
