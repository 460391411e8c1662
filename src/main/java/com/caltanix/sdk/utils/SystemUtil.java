/*
 * Most helpers read the active context from ContextConstantUtils and answer null, false or "" when
 * it is missing or a platform lookup fails. getMetaData reads the manifest's application
 * meta-data. isNetworkConnected and getCarryName query system services, and getWebAgent picks a
 * user agent. showWebViewDialog builds views, so it needs a live activity and the main thread.
 */
package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * Facts about the app and the device, and the web view dialog for protocol pages.
 */
public class SystemUtil {

    /**
     * Languages a game can switch to.
     */
    public enum CGLanguage {
        /**
         * The constant names double as codes: zh_CN and zh_TW keep the region, and the others give
         * the language alone.
         */
        zh_CN, zh_TW, en, ja, ko
    }

    /**
     * The application meta-data value under the key, as text, or null when it is absent.
     */
    public static String getMetaData(String key) {
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            return null;
        }
        try {
            // GET_META_DATA is required; without it info.metaData stays null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            // toString turns non-text values into text; an int value of 5, for example, becomes
            // "5".
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isNetworkConnected() {
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo answers null when there is no network, and that counts as not
        // connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInstall(String packageName) {
        Context context = ContextConstantUtils.getActiveContext();
        try {
            // Flag 0 fetches only the basic info. On recent Android, a package this app cannot see
            // also counts as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The mobile operator's name, or "" without one.
     */
    public static String getCarryName() {
        Context context = ContextConstantUtils.getActiveContext();
        TelephonyManager manager = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator name can be "" with no SIM or no network, and that "" is returned as is.
        String name = manager == null ? null : manager.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    public static String getWebAgent() {
        Context context = ContextConstantUtils.getActiveContext();
        // Without a context the JVM's http.agent property is used, or "" if it is unset. With a
        // context, WebView's default user agent is used.
        return context == null ? System.getProperty("http.agent", "") : WebSettings.getDefaultUserAgent(context);
    }

    /**
     * Shows the page in a full-screen dialog over the activity.
     */
    public static void showWebViewDialog(Activity activity, String url) {
        // A finishing activity cannot host a new dialog, so the call quietly does nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        WebView webView = new WebView(activity);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        // The full-screen theme has no title bar, so the page covers the activity. The dialog
        // keeps its default cancelable setting, so Back closes it.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.show();
    }
}
