package com.daldador.fastbi.utils;

import android.app.Activity;
import android.content.Intent;

import com.daldador.fastbi.LoginActivity;
import com.daldador.fastbi.R;

/**
 * 此类用于控制登陆状态时是否要显示登陆界面
 */
public class ShowLoginUtils {

	/**
	 * Starts LoginActivity from the given activity with the in_bottom and alpha_out animations.
	 * The result is false both for a null activity and after the activity is started.
	 */
	public static boolean showLoginAty(Activity activity) {
        if(activity == null) {
        	return false;
        }
		Intent loginIntent = new Intent();
		
		loginIntent.setClass(activity, LoginActivity.class);
		activity.startActivity(loginIntent);
		activity.overridePendingTransition(R.anim.in_bottom, R.anim.alpha_out);
		
		return false;
	}
}
