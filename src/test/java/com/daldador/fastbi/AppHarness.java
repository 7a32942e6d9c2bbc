/*
 * Shared base for the Robolectric tests. Before each test it makes sure one local BiServer runs,
 * created on port 0 and kept across tests in a static field, resets the CookieUtils singleton
 * through reflection, and sets the X5 SDK's send-request-and-upload setting to false. Helpers
 * drain the main looper, poll a condition while draining it, read the activities the app started,
 * log in over real HTTP to build a cached session, and turn System.exit into an exception.
 */
package com.daldador.fastbi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.daldador.fastbi.http.HttpConnection;
import com.daldador.fastbi.utils.CookieUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.smtt.sdk.QbSdk;

import java.security.Permission;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biserver.BiServer;

/** What the tests share: the stand-in BI server, a clean cache, and waiting for the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

  protected static BiServer server;

  protected String address;

  @Before
  public void setUpApp() throws Exception {
    // A test that stops the server sets this back to null, so the next test creates a new one.
    if (server == null) {
      server = new BiServer(0);
    }
    address = "127.0.0.1:" + server.getPort();
    // The private static instance field is set to null so values cached by one test are not read
    // by the next.
    java.lang.reflect.Field instance = CookieUtils.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    Map<String, Object> settings = new HashMap<String, Object>();
    settings.put(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, "false");
    QbSdk.initTbsSettings(settings);
    idle();
  }

  protected static CookieUtils cache() {
    return CookieUtils.getInstance();
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Gives up after ten seconds; between checks it sleeps 10 ms and drains the main looper so
    // posted callbacks, such as HttpDataTask results, get to run.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
      idle();
    }
  }

  protected static Intent nextStarted() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  protected static Intent waitForStarted() throws InterruptedException {
    final Intent[] started = new Intent[1];
    // The lambda keeps the intent it reads, because getNextStartedActivity removes each intent it
    // returns.
    waitFor(() -> (started[0] = nextStarted()) != null);
    return started[0];
  }

  protected static String startedName(Intent intent) {
    return intent.getComponent().getClassName();
  }

  /** Logs in on the server as the app does and caches the session; book may be null. */
  protected String session(String user, String password, String book) throws Exception {
    Map<String, Object> login = new HashMap<String, Object>();
    login.put("username", user);
    login.put("password", password);
    // Posts the login form straight to the server, without any activity, and reads token from the
    // JSON answer.
    JsonObject answer = JsonParser.parseString(HttpConnection.request(HttpConnection.HttpMethod.POST,
        "http://" + address + "/api/rest/user/login/", login, Collections.<String, String>emptyMap()).body).getAsJsonObject();
    String token = answer.get("token").getAsString();
    cache().setCache(CookieUtils.CACHE_IP, address);
    cache().setCache(CookieUtils.CACHE_TOKEN, token);
    if (book != null) {
      // The chosen book is set on the server session and mirrored in the cache; the erp code comes
      // from the user's djbooks entry whose entid matches, and stays unset if none matches.
      server.sessions.get(token).book = book;
      cache().setCache(CookieUtils.CACHE_BOOK, book);
      for (JsonElement own : server.sessions.get(token).user.getAsJsonArray("djbooks")) {
        if (own.getAsJsonObject().get("entid").getAsString().equals(book)) {
          cache().setCache(CookieUtils.CACHE_ERP, own.getAsJsonObject().get("erpcode").getAsString());
        }
      }
    }
    return token;
  }

  /** Runs an action that must end the process: System.exit is turned into an exception. */
  @SuppressWarnings("removal")
  protected static void assertExits(Runnable action) {
    SecurityManager previous = System.getSecurityManager();
    // checkPermission does nothing so installing this manager and everything the action does stay
    // allowed; only checkExit throws.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission permission) {
      }

      @Override
      public void checkExit(int status) {
        throw new SecurityException("exit");
      }
    });
    try {
      action.run();
      // Reached only when the action returned without trying to exit.
      throw new AssertionError("did not exit");
    } catch (SecurityException expected) {
    } finally {
      System.setSecurityManager(previous);
    }
  }
}
