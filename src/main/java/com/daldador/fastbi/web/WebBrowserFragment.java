/*
 * Shows a web page in a fragment with a title bar, progress bar and JavaScript bridge, and decides
 * where links, file uploads and back presses go. findViews reads the public flags, configures and
 * loads the WebView, and installs a WebViewClient that loads links in place or opens
 * WebBrowserActivity for a new URL. It also installs a WebChromeClient that drives the title,
 * progress, alerts, permission grants and file choosers. File choosers park a ValueCallback in a
 * field, start an activity under a request code, and onActivityResult answers and clears that
 * callback. The fragment is exposed to pages as the "mobile" JavaScript object so a page can
 * trigger back, back-with-reload and login.
 */
package com.daldador.fastbi.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daldador.fastbi.FileProvider;
import com.daldador.fastbi.PermissionListener;
import com.daldador.fastbi.R;
import com.daldador.fastbi.TActivity;
import com.daldador.fastbi.TFragment;
import com.daldador.fastbi.utils.CookieUtils;
import com.daldador.fastbi.utils.LogUtils;
import com.daldador.fastbi.utils.ShowLoginUtils;
import com.daldador.fastbi.view.MyProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WebBrowserFragment extends TFragment {

    /**
     * When true, findViews makes the back arrow INVISIBLE, so it keeps its space in the title bar;
     * it is read only there, so set it before the views are created.
     */
    public boolean hideGoBack;

    private WebView webView;

    /**
     * Hides the whole title layout in findViews and is passed to child activities as
     * "web_fullscreen".
     */
    public boolean fullscreen;

    /**
     * Off-screen view handed to user-initiated new-window requests; its client never shows content
     * and only routes the requested URL.
     */
    private WebView fakeWebView;

    private View divider;

    private ImageView goBack;

    /**
     * Shown at creation; onReceivedTitle keeps it, when non-empty, on the root page or when
     * constTitle is set.
     */
    public String initTitle;

    /**
     * When true, a navigation to a URL other than url opens WebBrowserActivity, unless the URL
     * contains "redirect=true" or "bi/show".
     */
    public boolean openInNewActivity;

    /**
     * Root page address: loaded by findViews, compared case-insensitively during link routing, and
     * the only origin isPageOrigin accepts.
     */
    public String url;

    /**
     * Time in epoch millis of the last root back press that showed the toast; 0 means the first
     * press always shows it.
     */
    private long lastBackPressTime = 0;

    private TextView titleTv;

    /**
     * Passed to child activities as "web_cannot_close_by_back" and reset to false when an OPEN_URL
     * child returns.
     */
    public boolean cannotCloseInNewActivity = false;

    public boolean needShowDivider = true;

    /**
     * Shows a loading dialog until progress reaches 100, and makes back need two presses within
     * 2000 ms before the activity finishes and the process exits.
     */
    public boolean asRoot = false;

    /**
     * Makes back ignore WebView history and close straight away.
     */
    public boolean directClose = false;

    public boolean constTitle = false;

    /**
     * Turns off the HTTP cache (LOAD_NO_CACHE) and the app cache in findViews.
     */
    public boolean noCache = false;

    private ProgressBar progressBar;

    /**
     * Applied to the root layout by updateBackground and passed to child activities as
     * "web_bg_color".
     */
    public int backgroundColor = Color.WHITE;

    /**
     * Optional; this class only ever calls onLoadComplete on it, from onPageFinished.
     */
    private OnWebEventListener onWebEventListener;

    protected String TAG = WebBrowserFragment.class.getName();

    /**
     * Legacy single-Uri upload callback, answered under FILE_CHOOSER_RESULT_CODE.
     */
    public ValueCallback<Uri> mUploadMessage;// 表单的数据信息
    /**
     * Answered under FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5; only openFileChooserImplForAndroid5
     * sets it.
     */
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;// 表单的数据信息
    /**
     * Set by onShowFileChooser and answered under REQUEST_CODE_FILE_CHOOSER_ANOTHER.
     */
    private ValueCallback<Uri[]> mUploadMessageAnother;// 表单的数据信息 for 拍照

    /**
     * File the camera was told to write to; used when the camera result has no data, and deleted
     * when the chooser is cancelled.
     */
    private String mCameraPhotoPath;// 从相机获取的图片的路径

    /**
     * onActivityResult tells the request codes apart by value, so each must stay unique.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 1;// 表单的结果回调
    public final static int FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5 = 2;
    public final static int REQUEST_CODE_FILE_CHOOSER_ANOTHER = 3;
    /**
     * Used when returning from the app settings screen; onActivityResult reopens the chooser.
     */
    public final static int REQUEST_CODE_PHOTO_UPLOAD = 4; //打开应用详情
    public final static int OPEN_URL = 5;

    /**
     * Created in findViews on that thread; bridge methods post through it so their UI work runs on
     * the handler's thread.
     */
    private Handler mHandler;
    private MyProgressDialog myProgressDialog = null;

    /**
     * CookieUtils key holding the time of the last camera-permission prompt; the code treats -1 as
     * never asked.
     */
    private static final String PREF_REQUEST_CAMERA_TIME="PREF_REQUEST_CAMERA_TIME";

    /**
     * goBackRefresh sets this activity result; onActivityResult reloads when a result carries it
     * under an unmatched request code.
     */
    public static final int  RESULT_RELOAD = 101;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void findViews() {

        // Must exist before any page can call the bridge methods, because they post to it.
        this.mHandler = new Handler();
        progressBar = findViewById(R.id.webProgressBar);
        titleTv = findViewById(R.id.tvWebTitle);
        titleTv.setText(initTitle);

        webView = findViewById(R.id.wvDetail);

        goBack = findViewById(R.id.titleBack);
        if (hideGoBack) {
            goBack.setVisibility(View.INVISIBLE);
        }

        divider = findViewById(R.id.divider);

        // Uses the backgroundColor value set before creation; later changes to the field are not
        // applied.
        updateBackground();

        if (!needShowDivider) divider.setVisibility(View.GONE);
        if (fullscreen) {
            findViewById(R.id.titleLayout).setVisibility(View.GONE);
        }

        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebBrowserFragment.this.onBackPressed();
            }
        });
        findViewById(R.id.titleRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls a function the page defines; the null callback means any result or error
                // is ignored.
                webView.evaluateJavascript("window.refreshData()", null);
            }
        });
        findViewById(R.id.titleFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.evaluateJavascript("window.showParamPanel()", null);
            }
        });
        webView.getSettings().setDomStorageEnabled(true);

        String cacheDirPath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);//可使用js
        settings.setDefaultTextEncodingName("UTF-8");//设置编码格式，防止乱码

        settings.setUseWideViewPort(true);//开启适应屏幕

        // With multiple windows supported, window.open and target links reach onCreateWindow
        // instead of loading in place.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        settings.setLoadWithOverviewMode(true);
        if (noCache) settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(!noCache);
        settings.setAllowFileAccess(true);
        settings.setAppCachePath(cacheDirPath);

        // Blocks http subresources on https pages.
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Dismissed by onProgressChanged once progress reaches 100.
        if (asRoot) {
            myProgressDialog = MyProgressDialog.createProgressDialog(getActivity(), "加载...");
            myProgressDialog.show();
        }
        // url must be set before findViews runs, because this is the only initial load.
        webView.loadUrl(this.url);
        // This client returns true in every case, so the spare view never loads anything itself.
        // When openInNewActivity is set and the URL equals url, nothing is loaded at all.
        fakeWebView = new WebView(getContext());
        fakeWebView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (openInNewActivity && !url.contains("redirect=true") && !url.contains("bi/show")) {
                    if (!url.equalsIgnoreCase(WebBrowserFragment.this.url)) {
                        // open new view
                        Intent intent = new Intent(WebBrowserFragment.this.getActivity(), WebBrowserActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("web_url", url);
                        bundle.putBoolean("open_in_new_activity", openInNewActivity);
                        bundle.putBoolean("web_show_divider", needShowDivider);
                        bundle.putInt("web_bg_color", backgroundColor);
                        bundle.putBoolean("web_fullscreen", fullscreen);
                        bundle.putBoolean("web_cannot_close_by_back", cannotCloseInNewActivity);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, OPEN_URL);
                        return true;
                    }
                } else {
                    WebBrowserFragment.this.webView.loadUrl(url);
                }
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtils.Debug("start");
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is left to the default WebView handling.
                if (url == null) return false;
                if (openInNewActivity && !url.contains("redirect=true") && !url.contains("bi/show")) {
                    if (!url.equalsIgnoreCase(WebBrowserFragment.this.url)) {
                        // open new view
                        Intent intent = new Intent(WebBrowserFragment.this.getActivity(), WebBrowserActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("web_url", url);
                        bundle.putBoolean("open_in_new_activity", openInNewActivity);
                        bundle.putBoolean("web_show_divider", needShowDivider);
                        bundle.putInt("web_bg_color", backgroundColor);
                        bundle.putBoolean("web_cannot_close_by_back", cannotCloseInNewActivity);
                        bundle.putBoolean("web_fullscreen", fullscreen);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, OPEN_URL);
                        return true;
                    }
                } else {
                    // Loads the URL itself and then still returns the superclass result.
                    view.loadUrl(url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (onWebEventListener != null) {
                    onWebEventListener.onLoadComplete();
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any certificate error cancels the load; the page is never shown.
                sslErrorHandler.cancel();
            }



        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Gesture-driven popups are pointed at fakeWebView, whose client sends the URL
                // through the same routing rule; other popups get default handling.
                if (isUserGesture) {
                    ((WebView.WebViewTransport) resultMsg.obj).setWebView(fakeWebView);
                    resultMsg.sendToTarget();
                    return true;
                } else {
                    return super.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress != 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        myProgressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Example with initTitle "Report": the root page keeps "Report". After navigating,
                // canGoBack is true, so the page title is shown unless constTitle is set. A null
                // title or "FastBI" in any case shows an empty title.
                if (!TextUtils.isEmpty(initTitle) && (!view.canGoBack() || constTitle)) {
                    //root frame or constTitle=true, don't change title
                    titleTv.setText(initTitle);
                } else {
                    if (title == null || title.equalsIgnoreCase("FastBI")) {
                        titleTv.setText("");
                    } else {
                        titleTv.setText(title);
                    }
                }
            }

            @Override
            public boolean onJsAlert(WebView view, final String url, final String message, JsResult result) {
                // The dialog is posted to the handler and the result is confirmed at once, so the
                // script continues without waiting for the user.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setMessage(message).create();
                        alertDialog.show();
                    }
                });
                result.confirm();
                return true;
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooserImpl(uploadMsg);

            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooserImpl(uploadMsg);
            }

            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

                openFileChooserImpl(uploadMsg);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (acceptTypes.length > 0) {
                    if (TextUtils.isEmpty(acceptTypes[0])) {
                        mAcceptType = "*/*";
                    } else {
                        mAcceptType = acceptTypes[0];
                    }
                } else {
                    mAcceptType = "*/*";
                }
                // Returning true means filePathCallback must be answered; onActivityResult does
                // that.
                toOpenFileChooserAnother(filePathCallback);
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                try {
                    // Grants every requested resource only to the same scheme, host and port as
                    // url. Any exception is swallowed and leaves the request unanswered.
                    if (isPageOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                } catch (Exception e) {
                }
            }

        });
        // Exposes every @JavascriptInterface method below to page scripts as window.mobile.
        webView.addJavascriptInterface(this, "mobile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return init(inflater, container, savedInstanceState, R.layout.fragment_web_browser);
    }

    /**
     * If the views do not exist yet, only the field changes and findViews loads it later.
     */
    public void setUrl(String newUrl) {
        this.url = newUrl;
        if (this.webView != null) webView.loadUrl(newUrl);
    }

    public void setOnWebEventListener(OnWebEventListener onWebEventListener) {
        this.onWebEventListener = onWebEventListener;
    }

    private void updateBackground() {
        findViewById(R.id.rlWebBrowser).setBackgroundColor(backgroundColor);
    }

    private boolean isPageOrigin(Uri origin) {
        if (origin == null || TextUtils.isEmpty(this.url)) return false;
        Uri base = Uri.parse(this.url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(origin.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(origin.getHost())
                && base.getPort() == origin.getPort();
    }

    /**
     * Stores the callback for onActivityResult, then offers openable image content only.
     */
    private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Explains the need first. On the positive button it asks for CAMERA and
     * READ_EXTERNAL_STORAGE; on the negative button it opens the chooser without asking.
     */
    private void toRequestCameraPermission() {
        tActivity.showAlertDialog("此功能需要授权访问相机和相册", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    String[] permissions = new String[] {
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    };
                    tActivity.requestPermissions(permissions, new PermissionListener() {
                        @Override
                        public void onGranted() {
                            toOpenFileChooserAnother();
                        }

                        @Override
                        public void onDenied(List<String> deniedPermissions) {
                            // When both rationales are false after a denial, the system will not
                            // show the prompt again, so the user is offered app settings or the
                            // chooser. Otherwise the explanation is shown again, and this repeats
                            // on each ordinary denial.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(tActivity, Manifest.permission.CAMERA) &&
                                    !ActivityCompat.shouldShowRequestPermissionRationale(tActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                                tActivity.showAlertDialog("选择图片", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setData(Uri.parse("package:" + tActivity.getPackageName()));

                                        // The result comes back as REQUEST_CODE_PHOTO_UPLOAD, and
                                        // onActivityResult then reopens the chooser.
                                        startActivityForResult(intent, REQUEST_CODE_PHOTO_UPLOAD);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        toOpenFileChooserAnother();
                                    }
                                });
                            } else {
                                toRequestCameraPermission();
                            }
                        }

                        @Override
                        public void onGranted(List<String> grantedPermissions) {

                        }
                    });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                toOpenFileChooserAnother();
            }
        });
    }

    /**
     * Stores the callback first so every branch below can answer it through onActivityResult.
     */
    private void toOpenFileChooserAnother(ValueCallback<Uri[]> filePathCallback) {
        mUploadMessageAnother = filePathCallback;
        // Only image-like or wildcard accept types can use the camera, so only they check camera
        // permissions.
        if (mAcceptType.equals("*/*")||(mAcceptType.contains("image")))
        {
            int permissionCheck_CAMERA = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
            int permissionCheck_READ_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck_CAMERA == PackageManager.PERMISSION_DENIED ||
                    permissionCheck_READ_EXTERNAL_STORAGE == PackageManager.PERMISSION_DENIED)
            {
                // ask again at most once a week
                long lastRequestCameraPermissionTime = CookieUtils.getInstance().getLongCache(PREF_REQUEST_CAMERA_TIME);
                long currentTime = System.currentTimeMillis();
                // Example: if the last prompt was 3 days ago, 3 days is under 7, so the chooser
                // opens without prompting, and without a camera entry if the camera is still
                // denied.
                if (lastRequestCameraPermissionTime==-1)
                {
                    CookieUtils.getInstance().setLongCache(PREF_REQUEST_CAMERA_TIME,currentTime);
                    toRequestCameraPermission();
                }
                else if (currentTime - lastRequestCameraPermissionTime >= 1000l * 60 * 60 * 24 * 7)
                {
                    CookieUtils.getInstance().setLongCache(PREF_REQUEST_CAMERA_TIME, currentTime);
                    toRequestCameraPermission();
                }
                else {
                    toOpenFileChooserAnother();
                }
            }
            else
            {
                toOpenFileChooserAnother();
            }
        }
        else
        {
            toOpenFileChooserAnother();
        }
}

    /**
     * Builds a picker for mAcceptType, and adds a camera entry when the type allows images, a
     * camera app exists and CAMERA is granted.
     */
    private void toOpenFileChooserAnother() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if ((mAcceptType.equals("*/*") || mAcceptType.contains("image")) && captureIntent.resolveActivity(mContext.getPackageManager()) != null) {  // 确保有地方处理该Intent
            // Create the File where the photo should go
            File photoFile = null;
            try {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                {
                    // The photo is named IMG_yyyyMMdd_HHmmss.jpg in the public Pictures directory;
                    // the camera app creates it, and this code only chooses the path.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
                    File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (!dcimDir.exists()) {
                        dcimDir.mkdirs();
                    }
                    photoFile = new File(dcimDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
                }
            } catch (Exception e) {
                // Error occurred while creating the File
                LogUtils.Error(e.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                mCameraPhotoPath = photoFile.getAbsolutePath();
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(photoFile)
                        : FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".FileProvider", photoFile));
            } else {
                // A null capture intent leaves the chooser without a camera entry.
                captureIntent = null;
            }
        }

        Intent[] extraIntents = new Intent[]{};
        if (captureIntent != null) {
            extraIntents = new Intent[]{captureIntent};
        }

        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType(mAcceptType);

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择图片");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivityForResult(chooserIntent, REQUEST_CODE_FILE_CHOOSER_ANOTHER);
    }

    /**
     * Same flow as openFileChooserImpl, but answers with a Uri array.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
        mUploadMessageForAndroid5 = uploadMsg;
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5);
    }

    /**
     * Inside a parent fragment, the parent receives the result. The callbacks here are answered
     * only if this fragment's onActivityResult is then called with it.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // WebView history comes first unless directClose is set.
        if (webView.canGoBack() && !directClose) {
            webView.goBack();
        } else {
            if (this.asRoot) {
                // Example: a press at t=0 shows the toast and records 0; a press at t=1500 is
                // within 2000 ms and exits; a press at t=2500 shows the toast again.
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity().getApplicationContext(), "再按一次后退键退出程序", Toast.LENGTH_SHORT).show();
                        }
                    });
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    getActivity().finish();
                    System.exit(0);
                }
            } else {
                // Non-root fragments hand back to TFragment's handling.
                super.onBackPressed();
            }
        }
    }

    public void htmlBackPressed() {
        onHtmlBackPressed();
    }

    /**
     * A detached fragment has no activity, so the call is ignored. WebBrowserActivity is simply
     * finished, TActivity gets its own onBack, and any other activity gets a normal back press.
     */
    public void onHtmlBackPressed() {
        Activity activity = getActivity();
        if (activity != null) {
            if (activity instanceof WebBrowserActivity) {
                activity.finish();
            } else if (activity instanceof TActivity) {
                ((TActivity) activity).onBack();
            } else {
                activity.onBackPressed();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            ViewGroup mWebViewContainer = findViewById(R.id.rlWebBrowser);
            // Detached from its container before destroy so the layout no longer holds a destroyed
            // view.
            mWebViewContainer.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }
        if (fakeWebView != null) {
            fakeWebView.destroy();
        }
    }

    /**
     * Callbacks a host can register through setOnWebEventListener.
     */
    public interface OnWebEventListener {
        /**
         * 当页面加载完成时调用
         */
        void onLoadComplete();

        void shareGarden();
    }

    /**
     * No-op implementation, so a host overrides only the callbacks it needs.
     */
    public static class SimpleWebEventListener implements OnWebEventListener {
        @Override
        public void shareGarden() {

        }

        @Override
        public void onLoadComplete() {

        }
    }

    /**
     * Bridge calls do not run on the UI thread, so the back action is posted to mHandler.
     */
    @JavascriptInterface
    public void goBack() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                WebBrowserFragment.this.htmlBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void goBackRefresh() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a top-level fragment sets the activity result, which tells an opener
                // waiting on OPEN_URL to reload. The following back press may still just step back
                // in history.
                if (getParentFragment() == null)
                    WebBrowserFragment.this.getActivity().setResult(RESULT_RELOAD);

                WebBrowserFragment.this.onBackPressed();
            }
        });
    }

    @JavascriptInterface
    public boolean showLogin() {
        // Returns true at once, before the token is cleared and the login screen opens on the
        // handler thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CookieUtils.getInstance().clearCache("token");
                ShowLoginUtils.showLoginAty(getActivity());
            }
        });
        return true;
    }

    /**
     * Set by onShowFileChooser before any chooser opens; both toOpenFileChooserAnother overloads
     * read it.
     */
    private String mAcceptType;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // This is not an else branch, so an OPEN_URL result also reaches the RESULT_RELOAD check
        // at the end. Example: a child that called goBackRefresh makes this page reload.
        if (requestCode == OPEN_URL) {
            cannotCloseInNewActivity = false;
        }
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == mUploadMessage)
                return;
            // A cancelled or empty pick is answered with null, so the page's pending upload is
            // always released.
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5) {
            if (null == mUploadMessageForAndroid5)
                return;
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            if (result != null) {
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});
            } else {
                // With the array form, an empty array signals no file.
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
            }
            mUploadMessageForAndroid5 = null;
        } else if (requestCode == REQUEST_CODE_FILE_CHOOSER_ANOTHER) {
            if (null == mUploadMessageAnother)
                return;
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // A camera capture written to EXTRA_OUTPUT returns no data, so the stored path is
                // turned back into a URI the same way it was sent.
                if (intent == null || intent.getData() == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        File cameraPhotoFile = new File(mCameraPhotoPath);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            results = new Uri[]{Uri.fromFile(cameraPhotoFile)};
                        } else {
                            results = new Uri[]{FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".FileProvider", cameraPhotoFile)};
                        }
                    }
                } else {
                    results = new Uri[]{intent.getData()};
                }
            } else {
                // On cancel the camera may have left a file at the reserved path, so it is
                // deleted.
                if (!TextUtils.isEmpty(mCameraPhotoPath)) {
                    new File(mCameraPhotoPath).delete();
                }
            }
            // Results stay null when cancelled or when neither data nor a photo path exists. The
            // callback and path are cleared so the next chooser starts fresh.
            mUploadMessageAnother.onReceiveValue(results);
            mUploadMessageAnother = null;
            mCameraPhotoPath = null;
        } else if (requestCode == REQUEST_CODE_PHOTO_UPLOAD) {
            // Coming back from settings rechecks the camera permission while building the chooser
            // for the still-pending callback.
            toOpenFileChooserAnother();
        }
        else if (resultCode == RESULT_RELOAD) {
            // Auto refresh
            webView.reload();
        }

    }

}
