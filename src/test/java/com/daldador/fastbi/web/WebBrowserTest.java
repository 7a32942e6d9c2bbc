/*
 * Checks WebBrowserActivity and its WebBrowserFragment on the X5 WebView, backed by Robolectric's
 * shadow web view. Each test opens the page with a chosen set of boolean extras and then plays the
 * callbacks the X5 clients would receive: progress, titles, link loading, new windows, script
 * alerts, the mobile script bridge, SSL errors, page permission requests and file picking with or
 * without a camera. Interface callbacks are answered by proxies that log each method name into
 * calls, so tests check both which calls were made and their order.
 */
package com.daldador.fastbi.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldador.fastbi.AppHarness;
import com.daldador.fastbi.LoginActivity;
import com.daldador.fastbi.MainActivity;
import com.daldador.fastbi.R;
import com.daldador.fastbi.utils.CookieUtils;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebBrowserTest extends AppHarness {

  private static final String PAGE = "http://127.0.0.1:9/bi/ItemShow?id=r1";

  private ActivityController<WebBrowserActivity> controller;
  private WebBrowserActivity activity;
  private WebView x5;
  /**
   * Method names the proxies saw, in order; tests clear it before each sequence they check.
   */
  private final List<String> calls = new ArrayList<String>();
  /**
   * Last value the file chooser callback delivered; answer sets a marker first so a null result
   * can be seen.
   */
  private Uri[] uploaded;

  private void open(Bundle extras) {
    // Every case opens the same address; only the other extras change.
    extras.putString(WebBrowserActivity.KEY_URL, PAGE);
    controller = Robolectric.buildActivity(WebBrowserActivity.class, new Intent().putExtras(extras)).setup();
    activity = controller.get();
    // x5 is the X5 wrapper; web() reaches the platform WebView beneath it to read what its shadow
    // recorded.
    x5 = activity.findViewById(R.id.wvDetail);
  }

  private Bundle extras(String... flags) {
    Bundle extras = new Bundle();
    extras.putString(WebBrowserActivity.KEY_TITLE, "报表");
    for (String flag : flags) {
      // Flags are put as true, except KEY_SHOW_DIVIDER, which is put as false, so
      // extras(KEY_SHOW_DIVIDER) asks for the divider to be hidden.
      extras.putBoolean(flag, !flag.equals(WebBrowserActivity.KEY_SHOW_DIVIDER));
    }
    return extras;
  }

  private ShadowWebView web() {
    return shadowOf((android.webkit.WebView) x5.getView());
  }

  private String title() {
    return ((TextView) activity.findViewById(R.id.tvWebTitle)).getText().toString();
  }

  /** An X5 interface that records the calls made on it and answers name, value pairs. */
  private <T> T fake(Class<T> type, Object... answers) {
    // Answers are name, value pairs: with fake(T, "getOrigin", uri) a call to getOrigin returns
    // uri; any method not listed returns null.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      calls.add(method.getName());
      for (int i = 0; i < answers.length; i += 2) {
        if (answers[i].equals(method.getName())) {
          return answers[i + 1];
        }
      }
      return null;
    }));
  }

  @Test
  public void pageOpensWithItsSettings() {
    // With the divider turned off the page loads with mixed content never allowed, the KEY_TITLE
    // text as title, the title bar shown and a white window background.
    open(extras(WebBrowserActivity.KEY_SHOW_DIVIDER));
    assertEquals(PAGE, web().getLastLoadedUrl());
    assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW,
        ((android.webkit.WebView) x5.getView()).getSettings().getMixedContentMode());
    assertEquals("报表", title());
    assertEquals(View.GONE, activity.findViewById(R.id.divider).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.titleLayout).getVisibility());
    assertEquals(Color.WHITE, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());

    // Fullscreen as root hides the title bar and leaves the background not white; a dialog shows
    // while the page loads.
    open(extras(WebBrowserActivity.KEY_FULLSCREEN, WebBrowserActivity.KEY_AS_ROOT));
    assertEquals(View.GONE, activity.findViewById(R.id.titleLayout).getVisibility());
    assertNotEquals(Color.WHITE, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // At 50 the progress bar shows and the dialog stays; at 100 the bar turns invisible and the
    // dialog closes.
    x5.getWebChromeClient().onProgressChanged(x5, 50);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.webProgressBar).getVisibility());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    x5.getWebChromeClient().onProgressChanged(x5, 100);
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.webProgressBar).getVisibility());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void titleBarButtonsDriveThePage() {
    open(extras());
    // Refresh and filter call functions in the page by script instead of reloading it.
    activity.findViewById(R.id.titleRefresh).performClick();
    assertEquals("window.refreshData()", web().getLastEvaluatedJavascript());
    activity.findViewById(R.id.titleFilter).performClick();
    assertEquals("window.showParamPanel()", web().getLastEvaluatedJavascript());
    activity.findViewById(R.id.titleBack).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void titlesFromThePage() {
    open(extras());
    // While the page cannot go back its title is ignored and the KEY_TITLE text stays; once it
    // can, the page title is shown.
    x5.getWebChromeClient().onReceivedTitle(x5, "明细");
    assertEquals("报表", title());
    web().setCanGoBack(true);
    x5.getWebChromeClient().onReceivedTitle(x5, "明细");
    assertEquals("明细", title());
    // A page title of FastBI shows as an empty title.
    x5.getWebChromeClient().onReceivedTitle(x5, "FastBI");
    assertEquals("", title());

    // KEY_CONST_TITLE keeps the given title even after navigation.
    open(extras(WebBrowserActivity.KEY_CONST_TITLE));
    web().setCanGoBack(true);
    x5.getWebChromeClient().onReceivedTitle(x5, "明细");
    assertEquals("报表", title());
  }

  @Test
  public void linksOpenANewPageOrLoadInPlace() {
    open(extras(WebBrowserActivity.KEY_OPEN_IN_NEW, WebBrowserActivity.KEY_FULLSCREEN));
    // With KEY_OPEN_IN_NEW a link starts another browser for result with request code OPEN_URL,
    // passing on the URL and the open-in-new and fullscreen flags.
    assertTrue(x5.getWebViewClient().shouldOverrideUrlLoading(x5, PAGE + "&page=2"));
    ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(WebBrowserFragment.OPEN_URL, next.requestCode);
    assertEquals(PAGE + "&page=2", next.intent.getStringExtra(WebBrowserActivity.KEY_URL));
    assertTrue(next.intent.getBooleanExtra(WebBrowserActivity.KEY_OPEN_IN_NEW, false));
    assertTrue(next.intent.getBooleanExtra(WebBrowserActivity.KEY_FULLSCREEN, false));

    // An address with redirect=true loads in place even though KEY_OPEN_IN_NEW is set.
    x5.getWebViewClient().shouldOverrideUrlLoading(x5, PAGE + "&redirect=true");
    assertEquals(PAGE + "&redirect=true", web().getLastLoadedUrl());

    // A window the page opens is handed a web view through the transport, and links it loads start
    // a new browser like links on the page.
    Message message = Message.obtain(new Handler(Looper.getMainLooper()));
    message.obj = x5.new WebViewTransport();
    assertTrue(x5.getWebChromeClient().onCreateWindow(x5, false, true, message));
    WebView window = ((WebView.WebViewTransport) message.obj).getWebView();
    window.getWebViewClient().shouldOverrideUrlLoading(window, "http://127.0.0.1:9/bi/SheetShow?id=r2");
    assertEquals("http://127.0.0.1:9/bi/SheetShow?id=r2",
        shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(WebBrowserActivity.KEY_URL));

    // Without KEY_OPEN_IN_NEW links load in the same view and nothing starts.
    open(extras());
    x5.getWebViewClient().shouldOverrideUrlLoading(x5, PAGE + "&page=3");
    assertEquals(PAGE + "&page=3", web().getLastLoadedUrl());
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void pageScriptAlertsAndBridge() throws Exception {
    open(extras(WebBrowserActivity.KEY_OPEN_IN_NEW));
    // The alert is shown as a dialog with the page's text, and the JsResult gets only confirm.
    x5.getWebChromeClient().onJsAlert(x5, PAGE, "已保存", fake(JsResult.class));
    idle();
    assertEquals("已保存", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals(List.of("confirm"), calls);

    x5.getWebViewClient().shouldOverrideUrlLoading(x5, PAGE + "&page=2");
    Intent child = shadowOf(activity).getNextStartedActivityForResult().intent;
    // A child returning RESULT_RELOAD makes this page reload once.
    shadowOf(activity).receiveResult(child, WebBrowserFragment.RESULT_RELOAD, null);
    assertEquals(1, web().getReloadInvocations());

    // The fragment itself is registered as the script interface named mobile.
    WebBrowserFragment bridge = (WebBrowserFragment) web().getJavascriptInterface("mobile");
    // goBackRefresh must set RESULT_RELOAD and finish; idle lets the bridge's main-thread work run
    // before the checks.
    bridge.goBackRefresh();
    idle();
    assertEquals(WebBrowserFragment.RESULT_RELOAD, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());

    open(extras());
    ((WebBrowserFragment) web().getJavascriptInterface("mobile")).goBack();
    idle();
    assertTrue(activity.isFinishing());

    // On the main page the bridge's goBack behaves like back on a root page, and showLogin empties
    // the token and opens login.
    session("solo", "solo123", null);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView portal = main.findViewById(R.id.wvDetail);
    bridge = (WebBrowserFragment) shadowOf((android.webkit.WebView) portal.getView()).getJavascriptInterface("mobile");
    bridge.goBack();
    idle();
    assertEquals("再按一次后退键退出程序", ShadowToast.getTextOfLatestToast());
    assertTrue(bridge.showLogin());
    idle();
    assertEquals("", cache().getCache(CookieUtils.CACHE_TOKEN));
    assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void backGoesBackInThePageThenCloses() {
    open(extras());
    // Back goes back in the page's history while there is one, and the browser stays open.
    web().setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, web().getGoBackInvocations());
    assertFalse(activity.isFinishing());

    // KEY_DIRECT_CLOSE closes even with history; KEY_CANNOT_CLOSE_BY_BACK keeps the page open;
    // KEY_AS_ROOT needs two presses and then exits.
    open(extras(WebBrowserActivity.KEY_DIRECT_CLOSE));
    web().setCanGoBack(true);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());

    open(extras(WebBrowserActivity.KEY_CANNOT_CLOSE_BY_BACK));
    activity.onBackPressed();
    assertFalse(activity.isFinishing());

    open(extras(WebBrowserActivity.KEY_AS_ROOT));
    activity.onBackPressed();
    assertEquals("再按一次后退键退出程序", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    assertExits(() -> activity.onBackPressed());
  }

  @Test
  public void sslErrorsAreCancelledAndOnlyThePageMayAskPermissions() {
    open(extras());
    // An SSL error gets cancel and no other call.
    x5.getWebViewClient().onReceivedSslError(x5, fake(SslErrorHandler.class), null);
    assertEquals(List.of("cancel"), calls);

    String[] camera = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
    calls.clear();
    // A request from the page's own origin, same host and port as PAGE, has its resources read and
    // granted.
    x5.getWebChromeClient().onPermissionRequest(fake(PermissionRequest.class,
        "getOrigin", Uri.parse("http://127.0.0.1:9/"), "getResources", camera));
    assertEquals(List.of("getOrigin", "getResources", "grant"), calls);
    calls.clear();
    // A different port is a different origin, so the request is denied before its resources are
    // read.
    x5.getWebChromeClient().onPermissionRequest(fake(PermissionRequest.class,
        "getOrigin", Uri.parse("http://127.0.0.1:8/"), "getResources", camera));
    assertEquals(List.of("getOrigin", "deny"), calls);
  }

  private Intent chooseFile() {
    // Parameters for picking one image without capture; createIntent returns null.
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() {
        return MODE_OPEN;
      }

      public String[] getAcceptTypes() {
        return new String[] {"image/*"};
      }

      public boolean isCaptureEnabled() {
        return false;
      }

      public CharSequence getTitle() {
        return null;
      }

      public String getFilenameHint() {
        return null;
      }

      public Intent createIntent() {
        return null;
      }
    };
    x5.getWebChromeClient().onShowFileChooser(x5, (ValueCallback<Uri[]>) uris -> uploaded = uris, params);
    // No started intent means the chooser was held back, as happens while the permission question
    // is showing.
    ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    return chooser == null ? null : chooser.intent;
  }

  private void answer(Intent chooser, int resultCode, Intent data) {
    // The marker lets a test tell a null result from no callback at all.
    uploaded = new Uri[] {Uri.EMPTY};
    shadowOf(activity).receiveResult(chooser, resultCode, data);
  }

  /** A device with a camera app, whose external storage holds the public Pictures folder. */
  private void openWithCameraApp() {
    ActivityInfo camera = new ActivityInfo();
    camera.packageName = "camera";
    camera.name = "Camera";
    ResolveInfo resolved = new ResolveInfo();
    resolved.activityInfo = camera;
    // Registering a handler for ACTION_IMAGE_CAPTURE makes the device appear to have a camera app.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), resolved);
    // External storage is pointed at the parent of the public Pictures folder, so photo files land
    // where the test can find them.
    ShadowEnvironment.setExternalStorageDirectory(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
    open(extras());
  }

  @Test
  public void uploadWithoutCameraAsksOnceAWeekThenPicks() {
    openWithCameraApp();
    // The first pick on a device with a camera app asks for camera and album access instead of
    // opening the chooser.
    assertNull(chooseFile());
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("此功能需要授权访问相机和相册", shadowOf(ask).getMessage().toString());
    // Refusing still opens the chooser, but with no capture intent among its initial intents.
    ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    answer(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
    assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, uploaded);

    // A second pick shows no new question, matching the test name's once a week.
    chooser = chooseFile();
    assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
    // Cancelling hands null to the page's callback.
    answer(chooser, Activity.RESULT_CANCELED, null);
    assertNull(uploaded);

    calls.clear();
    // The older openFileChooser entry also delivers the picked file, through onReceiveValue.
    x5.getWebChromeClient().openFileChooser(fake(ValueCallback.class), "image/*", "");
    chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/2")));
    assertEquals(List.of("onReceiveValue"), calls);
  }

  private Uri photoOutput(Intent chooser) {
    // The capture intent is the first initial intent, and its EXTRA_OUTPUT is where the camera
    // writes the photo.
    Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    return capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
  }

  @Test
  public void uploadWithCameraGrantedTakesAPhoto() throws Exception {
    openWithCameraApp();
    chooseFile();
    // Accepting asks for camera and storage read access; the grant is then simulated by hand.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
        request.requestedPermissions);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    Uri output = photoOutput(chooser);
    // The photo target is a FileProvider content URI under pictures with an IMG_ file name.
    assertTrue(output.toString().startsWith("content://com.daldador.fastbi.FileProvider/pictures/IMG_"));
    // With RESULT_OK and no data, the photo target itself is the picked file.
    answer(chooser, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {output}, uploaded);

    chooser = chooseFile();
    File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        photoOutput(chooser).getLastPathSegment());
    // The file is created by hand as if the camera had written it; cancelling must delete it.
    assertTrue(photo.createNewFile());
    answer(chooser, Activity.RESULT_CANCELED, null);
    assertNull(uploaded);
    assertFalse(photo.exists());
  }

  @Test
  public void closingDestroysTheWebView() {
    open(extras());
    ViewGroup page = activity.findViewById(R.id.rlWebBrowser);
    // Destroying the activity must destroy the web view and detach it from the layout.
    controller.destroy();
    assertTrue(web().wasDestroyCalled());
    assertEquals(-1, page.indexOfChild(x5));
  }
}
