/*
 * Checks MainActivity2, the report list page. With a logged-in session and a book, the book's
 * default report opens and then the report list loads; a default with no list opens as the root
 * page and finishes this one; with no default only the list loads and nothing is opened. It also
 * covers refresh, the approval tab, logout and the two-press back exit.
 */
package com.daldador.fastbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.daldador.fastbi.utils.CookieUtils;
import com.daldador.fastbi.web.WebBrowserActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivity2Test extends AppHarness {

  private MainActivity2 activity;

  private ListView reports() {
    return activity.findViewById(R.id.listView);
  }

  /**
   * Builds the address a report should open with: show SheetShow, id r2 and token t give
   * /bi/SheetShow?id=r2&token=t on the harness server.
   */
  private String report(String show, String id, String token) {
    return "http://" + address + "/bi/" + show + "?id=" + id + "&token=" + token;
  }

  @Test
  public void defaultReportOpensAndTheListLoads() throws Exception {
    String token = session("demo", "demo123", "hq");
    activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
    Intent shown = waitForStarted();
    assertEquals(report("SheetShow", "r2", token), shown.getStringExtra(WebBrowserActivity.KEY_URL));
    assertEquals("库存总表", shown.getStringExtra(WebBrowserActivity.KEY_TITLE));
    assertFalse(shown.getBooleanExtra(WebBrowserActivity.KEY_AS_ROOT, false));

    waitFor(() -> reports().getAdapter().getCount() == 2);
    assertEquals("销售日报", ((MainActivity2.Report) reports().getAdapter().getItem(0)).getName());
    // The push token cached at app start must reach the server session while this page runs.
    waitFor(() -> cache().getCache("push_token").equals(server.sessions.get(token).pushToken));

    // Each row opens its own report: row 0 is r1 shown with ItemShow, row 1 is r2 with SheetShow.
    shadowOf(reports()).performItemClick(0);
    assertEquals(report("ItemShow", "r1", token), nextStarted().getStringExtra(WebBrowserActivity.KEY_URL));
    shadowOf(reports()).performItemClick(1);
    assertEquals(report("SheetShow", "r2", token), nextStarted().getStringExtra(WebBrowserActivity.KEY_URL));
  }

  @Test
  public void defaultReportWithoutListOpensAsRoot() throws Exception {
    String token = session("demo", "demo123", "branch");
    activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
    Intent shown = waitForStarted();
    assertEquals(report("ItemShow", "r4", token), shown.getStringExtra(WebBrowserActivity.KEY_URL));
    assertTrue(shown.getBooleanExtra(WebBrowserActivity.KEY_AS_ROOT, false));
    // Opening the default as root means this page finishes itself.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void withoutDefaultTheListLoadsAndABadListFails() throws Exception {
    JsonObject hq = server.data.getAsJsonObject("books").getAsJsonObject("hq");
    JsonElement defaultReport = hq.get("default_report_mobile");
    JsonElement list = hq.get("reports");
    // The shared server data is changed in place, so the finally block puts both values back for
    // the other tests.
    try {
      hq.add("default_report_mobile", null);
      session("demo", "demo123", "hq");
      activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
      waitFor(() -> reports().getAdapter().getCount() == 2);
      assertNull(nextStarted());

      // A reports value that is a string rather than a list must make the refresh fail with a
      // toast.
      hq.addProperty("reports", "none");
      activity.findViewById(R.id.titleRefresh).performClick();
      waitFor(() -> "加载失败!".equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      hq.add("default_report_mobile", defaultReport);
      hq.add("reports", list);
    }
  }

  @Test
  public void titleBarTabAndBack() throws Exception {
    session("demo", "demo123", "hq");
    activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.tabLayout).getVisibility());
    waitForStarted();
    activity.findViewById(R.id.titleRefresh).performClick();
    assertEquals(WebBrowserActivity.class.getName(), startedName(waitForStarted()));

    activity.findViewById(R.id.tvBrowser).performClick();
    assertEquals("审批", nextStarted().getStringExtra(WebBrowserActivity.KEY_TITLE));

    // Logout returns to login and leaves the cached token empty.
    activity.findViewById(R.id.titleLogout).performClick();
    assertEquals(LoginActivity.class.getName(), startedName(waitForStarted()));
    assertEquals("", cache().getCache(CookieUtils.CACHE_TOKEN));

    // A new page with an empty token goes straight to login; back then needs two presses, the
    // second ending the process.
    activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
    assertEquals(LoginActivity.class.getName(), startedName(nextStarted()));
    activity.onBackPressed();
    assertEquals("再按一次后退键退出程序", ShadowToast.getTextOfLatestToast());
    assertExits(() -> activity.onBackPressed());
  }
}
