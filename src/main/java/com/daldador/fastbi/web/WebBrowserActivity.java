/*
 * Shows a web page by hosting one WebBrowserFragment, set up entirely from the launching intent's
 * extras. onCreate reads the extras, sets the inherited isBackgroundWhite flag before the
 * superclass onCreate runs, then copies each option onto a new fragment and shows it in the layout
 * container. onBack finishes the activity unless the caller asked to block closing by back.
 */
package com.daldador.fastbi.web;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.daldador.fastbi.R;
import com.daldador.fastbi.TActivity;

public class WebBrowserActivity extends TActivity {

	/**
	 * Extra keys that callers put in the launching intent; onCreate reads each one, using the
	 * default given there when it is absent.
	 */
	public static final String KEY_URL = "web_url";
	public static final String KEY_BG_COLOR = "web_bg_color";
	public static final String KEY_TITLE = "web_title";
	public static final String KEY_OPEN_IN_NEW = "open_in_new_activity";
	public static final String KEY_FULLSCREEN = "web_fullscreen";
	public static final String KEY_SHOW_DIVIDER = "web_show_divider";

    public static final String KEY_AS_ROOT = "as_root";
    public static final String KEY_DIRECT_CLOSE = "web_direct_close";
    public static final String KEY_CONST_TITLE = "web_const_title";
    public static final String KEY_NO_CACHE = "web_no_cache";

    public static final String KEY_CANNOT_CLOSE_BY_BACK = "web_cannot_close_by_back";

    /**
     * Set from KEY_CANNOT_CLOSE_BY_BACK in onCreate and checked in onBack.
     */
    private boolean cannotCloseByBack = false;
    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent i = this.getIntent();
		Bundle b = i.getExtras();

		int bgColor = b.getInt(KEY_BG_COLOR, Color.WHITE);
        boolean fullscreen = b.getBoolean(KEY_FULLSCREEN, false);
        cannotCloseByBack = b.getBoolean(KEY_CANNOT_CLOSE_BY_BACK, false);

        // isBackgroundWhite is set only when the page is not fullscreen and the colour is exactly
        // Color.WHITE, which is also the default when KEY_BG_COLOR is absent; this happens before
        // super.onCreate is called.
        if(!fullscreen) {
            if (bgColor == Color.WHITE) {
                isBackgroundWhite = true;
            }
        }

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_browser);

		WebBrowserFragment f = new WebBrowserFragment();
		f.url = b.getString(KEY_URL);
		f.initTitle = b.getString(KEY_TITLE);
		f.openInNewActivity = b.getBoolean(KEY_OPEN_IN_NEW, false);
		f.fullscreen = b.getBoolean(KEY_FULLSCREEN, false);
		// The divider defaults to shown, unlike the other flags, which default to false.
		f.needShowDivider = b.getBoolean(KEY_SHOW_DIVIDER, true);
        f.asRoot = b.getBoolean(KEY_AS_ROOT, false);
        f.directClose = b.getBoolean(KEY_DIRECT_CLOSE, false);
        f.constTitle = b.getBoolean(KEY_CONST_TITLE, false);
        f.noCache = b.getBoolean(KEY_NO_CACHE, false);
		f.backgroundColor = bgColor;
		this.showFragment(R.id.layout, f, "webview", false, TActivity.ANIM_TYPE.NULL);
	}

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBack() {
        // When blocking was requested, back presses are ignored and the activity stays open.
        if(cannotCloseByBack) return;
        finish();
    }

}
