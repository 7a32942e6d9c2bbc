/*
 * Checks MainActivity, the portal page. It loads the phone portal with the cached token into a
 * WebBrowserFragment, builds a new fragment on refresh or when a new intent asks for a refresh,
 * opens approvals in a WebBrowserActivity, hides the approval tab without a book, sends the push
 * token, and logs out either fully or without touching the local token.
 */
package com.daldador.fastbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.daldador.fastbi.utils.CookieUtils;
import com.daldador.fastbi.utils.LoginUtils;
import com.daldador.fastbi.web.WebBrowserActivity;
import com.daldador.fastbi.web.WebBrowserFragment;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppHarness {

  /**
   * Reads the address last loaded by the web view of the fragment now placed in R.id.layout.
   */
  private static String loaded(MainActivity activity) {
    WebBrowserFragment page = (WebBrowserFragment) activity.getFragmentManager().findFragmentById(R.id.layout);
    return ((WebView) page.getView().findViewById(R.id.wvDetail)).getUrl();
  }

  @Test
  public void mainPageShowsTheReportPortalAndApprovals() throws Exception {
    String token = session("demo", "demo123", "hq");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    String portal = "http://" + address + "/bi/phone.html#/list?mode=app&token=" + token;
    assertEquals(portal, loaded(activity));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.tabLayout).getVisibility());

    Object first = activity.getFragmentManager().findFragmentById(R.id.layout);
    activity.findViewById(R.id.titleRefresh).performClick();
    // Pending transactions are run so the replacing fragment is in place before it is compared.
    activity.getFragmentManager().executePendingTransactions();
    assertNotSame(first, activity.getFragmentManager().findFragmentById(R.id.layout));
    assertEquals(portal, loaded(activity));

    activity.findViewById(R.id.tvBrowser).performClick();
    Intent approvals = nextStarted();
    assertEquals(WebBrowserActivity.class.getName(), startedName(approvals));
    // Approvals carry the cached erp code E01 as username and the book hq as datakey.
    assertEquals("http://" + address + "/bi/phone.html#/dj/approval/main?username=E01&datakey=hq",
        approvals.getStringExtra(WebBrowserActivity.KEY_URL));
    assertEquals("审批", approvals.getStringExtra(WebBrowserActivity.KEY_TITLE));

    // LoginActivity reaches the running page through a new intent
    Object shown = activity.getFragmentManager().findFragmentById(R.id.layout);
    // Pausing, delivering the intent and resuming matches how a running page receives a new
    // intent.
    controller.pause().newIntent(new Intent().putExtra(MainActivity.KEY_NEED_REFRESH, true)).resume();
    assertNotSame(shown, activity.getFragmentManager().findFragmentById(R.id.layout));
  }

  @Test
  public void withoutBookTheApprovalTabIsHidden() throws Exception {
    session("solo", "solo123", null);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(View.GONE, activity.findViewById(R.id.tabLayout).getVisibility());
  }

  @Test
  public void resumeSendsThePushToken() throws Exception {
    String token = session("demo", "demo123", "hq");
    String pushToken = cache().getCache("push_token");
    assertFalse(pushToken.isEmpty());
    Robolectric.buildActivity(MainActivity.class).setup();
    // The server learns the push token on another thread, so the test polls for it.
    waitFor(() -> pushToken.equals(server.sessions.get(token).pushToken));
  }

  @Test
  public void logoutEndsTheSessionAndShowsLogin() throws Exception {
    String token = session("demo", "demo123", "hq");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Waits until the push token has reached the server before logging out.
    waitFor(() -> server.sessions.get(token).pushToken != null);
    activity.findViewById(R.id.titleLogout).performClick();
    // A dialog must be showing while logout runs.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    Intent login = waitForStarted();
    assertEquals(LoginActivity.class.getName(), startedName(login));
    assertEquals("", cache().getCache(CookieUtils.CACHE_TOKEN));
    // Logout must end the session on the server as well as empty the cached token.
    assertFalse(server.sessions.containsKey(token));
  }

  @Test
  public void silentLogoutKeepsTheLocalToken() throws Exception {
    String token = session("demo", "demo123", "hq");
    // try_logout ends the server session but must leave the cached token as it was.
    LoginUtils.try_logout(RuntimeEnvironment.getApplication());
    waitFor(() -> !server.sessions.containsKey(token));
    assertEquals(token, cache().getCache(CookieUtils.CACHE_TOKEN));
  }
}
