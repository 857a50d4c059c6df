/*
 * Determines a country type by loading a bundled HTML page in an off-screen WebView and running
 * its getCountry script, which reports a country code back through a JavaScript bridge. A
 * five-second timeout is scheduled on the service under a fixed key. A script result cancels that
 * key, stores the resolved type and runs the shared task. When the timeout fires first, the task
 * reports its initial UNKNOWN type. Both routes reach the listener only through the same task's
 * run method.
 */
package com.dradania.casiolib.location;

import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.OneTimeRunnable;

import java.util.concurrent.TimeUnit;

/**
 * Maxmindを利用するWebページを使って国判定を行う。
 * タイムアウトも内部で判定している。
 */
public class MaxmindCountryAccessor {

    private static final String HTML_URL = "file:///android_asset/html/maxmind.html";
    /**
     * 5 seconds converted to 5000 milliseconds, stored as an int for the scheduling call.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);

    private MaxmindCountryAccessor() {
    }

    public static void requestCountry(GattClientService aService, CountryJudgmentServer.IOnCountryTypeResultListener aListener) {
        Log.d(Log.Tag.OTHER, "MaxmindCountryAccessor requestCountry");
        // The WebView is never attached to a layout; it exists only to run the page's script.
        final WebView lHiddenWebView = new WebView(aService);
        WebSettings lWebSettings = lHiddenWebView.getSettings();
        lWebSettings.setJavaScriptEnabled(true);
        lWebSettings.setAllowContentAccess(true);

        final TimeoutAndJsCallbackTask lCallbackTask = new TimeoutAndJsCallbackTask(aService, aListener);
        // timeout
        aService.schedule("private/country_maxmind_timeout", lCallbackTask, TIMEOUT);

        // In this mode only the timeout is pending, so the listener receives UNKNOWN when it
        // fires.
        if (CasioLibPrefs.isScheduleTimerLogMode(aService)) {
            // スケジュールタイマーのログモードのときはJSを呼ばない
            return;
        }
        final JsInterface lJsInterface = new JsInterface(lCallbackTask);

        // ページの読み込み完了後にJavaScriptを呼び出す
        lHiddenWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                startScript(lHiddenWebView);
            }
        });
        // The page's script reaches onLoadCountry through the object name androidInstance.
        lHiddenWebView.addJavascriptInterface(lJsInterface, "androidInstance");
        lHiddenWebView.loadUrl(HTML_URL);
    }

    private static void startScript(WebView aWebView) {
        Log.d(Log.Tag.OTHER, "MaxmindCountryAccessor startScript");
        aWebView.loadUrl( "javascript:getCountry();" );
    }

    private static final class JsInterface{
        private final TimeoutAndJsCallbackTask mCallback;

        public JsInterface(TimeoutAndJsCallbackTask aCallback) {
            mCallback = aCallback;
        }

        @JavascriptInterface
        public void onLoadCountry(String aCountryCode) {
            CountryJudgmentServer.CountryType lType = CountryJudgmentServer.CountryType.getCountryTypeFromCountryCode(aCountryCode, CountryJudgmentServer.CountryType.OTH);
            Log.d(Log.Tag.OTHER, "MaxmindCountryAccessor onLoadCountry result=" + aCountryCode + ", countryType=" + lType);
            mCallback.onResultWithCountry(lType);
        }
    }

    private static final class TimeoutAndJsCallbackTask extends OneTimeRunnable {
        private final CountryJudgmentServer.IOnCountryTypeResultListener mListener;
        private final GattClientService mService;

        /**
         * UNKNOWN stays in place when the timeout runs before any script result, and is the value
         * reported then.
         */
        private CountryJudgmentServer.CountryType mCountryType = CountryJudgmentServer.CountryType.UNKNOWN;

        public TimeoutAndJsCallbackTask(GattClientService aService, CountryJudgmentServer.IOnCountryTypeResultListener aListener) {
            mService = aService;
            mListener = aListener;
        }

        /**
         * Cancels the scheduled timeout before storing the type, then runs the task directly with
         * the new value.
         */
        public void onResultWithCountry(CountryJudgmentServer.CountryType aCountryType) {
            // JavascriptResult
            // Cancel Timeout
            mService.cancel("private/country_maxmind_timeout");

            mCountryType = aCountryType;
            run();
        }

        @Override
        public void runTask() {
            Log.d(Log.Tag.OTHER, "MaxmindCountryAccessor TimeoutAndJsCallbackTask runTask countryType=" + mCountryType);
            mListener.onCountryTypeResult(mCountryType);
        }
    }

}
