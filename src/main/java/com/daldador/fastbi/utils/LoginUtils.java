/*
 * Decides login state from cached values and ends sessions on the server. hasLogin needs both the
 * token and the server address to be stored and non-empty. logout posts to the logout endpoint,
 * then clears the cached token and opens the login screen, while try_logout only sends the
 * request.
 */
package com.daldador.fastbi.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.daldador.fastbi.http.HttpConnection;
import com.daldador.fastbi.http.HttpDataTask;
import com.daldador.fastbi.http.OnTaskFinishListener;
import com.daldador.fastbi.view.MyProgressDialog;

public class LoginUtils {
    
    public static boolean hasLogin() {
        boolean b = false;
        String token = CookieUtils.getInstance().getCache(CookieUtils.CACHE_TOKEN);
        String ip = CookieUtils.getInstance().getCache(CookieUtils.CACHE_IP);
        // An empty string counts as missing, so a token reset by clearCache reports as logged out.
        if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(ip)) {
            b = true;
        }
        
        return b;
    }
    
    public static void logout(final Activity context) {
        HttpDataTask httpDataTask = new HttpDataTask(HttpConnection.HttpMethod.POST, "/api/rest/user/logout/", context);
        final MyProgressDialog myProgressDialog = MyProgressDialog.createProgressDialog(context, "注销登录...");
    	myProgressDialog.show();
    	// The request sends the value cached under "push_token", not the CACHE_TOKEN value that is
    	// cleared afterwards.
    	httpDataTask.addParam("token", CookieUtils.getInstance().getCache("push_token"));
        httpDataTask.setOnTaskFinishListener(new OnTaskFinishListener() {
            @Override
            public void onFinish(int status, String message, Object result) {
                // Runs whatever the status, so a failed request still clears the local token and
                // opens the login screen.
                CookieUtils.getInstance().clearCache(CookieUtils.CACHE_TOKEN);
                ShowLoginUtils.showLoginAty(context);
                myProgressDialog.dismiss();
            }
        });
        
        httpDataTask.execute();
    }
    
    /**
     * 静默尝试注销登录
     * 不清理本地认证信息
     */
    public static void try_logout(final Context context) {
        // Only null stops here; an empty stored address still goes on to build the request.
        if(CookieUtils.getInstance().getCache(CookieUtils.CACHE_IP) == null) {
            return;
        }
        
        HttpDataTask httpDataTask = new HttpDataTask(HttpConnection.HttpMethod.POST, "/api/rest/user/logout/", context);
        String push_token = CookieUtils.getInstance().getCache("push_token");
        // Without a cached push token, nothing is sent.
        if(push_token != null) {
            httpDataTask.addParam("token", push_token);
            httpDataTask.setOnTaskFinishListener(new OnTaskFinishListener() {
                @Override
                public void onFinish(int status, String message, Object result) {
                    
                }
            });
            httpDataTask.execute();
        }
    }
}
