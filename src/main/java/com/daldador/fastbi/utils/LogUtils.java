/*
 * Routes log messages to android.util.Log, using the package name as the tag when none is given.
 * Only the Error methods produce output; the Verbose, Debug and Info variants end in empty bodies,
 * so their messages are dropped.
 */
package com.daldador.fastbi.utils;

import android.util.Log;

import com.daldador.fastbi.TApp;

public class LogUtils {
    
    public static void Verbose(String message) {
        Verbose(TApp.getInstance().getPackageName(), message);
    }
    
    public static void Debug(String message) {
        Debug(TApp.getInstance().getPackageName(), message);
    }
    
    public static void Info(String message) {
        Info(TApp.getInstance().getPackageName(), message);
    }
    
    public static void Error(String message) {
        Error(TApp.getInstance().getPackageName(), message);
    }
    
    public static void Error(String message, Throwable e) {
    	Error(TApp.getInstance().getPackageName(), message, e);
    }
    
    public static void Verbose(String tag, String message) {
    }
    
    public static void Debug(String tag, String message) {
    }
    
    public static void Info(String tag, String message) {
    }
    
    public static void Error(String tag, String message) {
        // A null message is skipped rather than passed to Log.e.
        if(message != null) {
            Log.e(tag, message);
        }
    }
    
    public static void Error(String tag, String message, Throwable e) {
        // Logs nothing unless both the message and the throwable are non-null.
        if((message != null) && (e != null)) {
            Log.e(tag, message, e);
        }
    }
}
