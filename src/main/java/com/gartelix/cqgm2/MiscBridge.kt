package com.gartelix.cqgm2

import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import c5.a_1
import org.json.JSONObject
import java.util.logging.Logger

/** The page's window.cfaMisc, and the calls into the page's window.cfaWorkspace. */
class MiscBridge(private val activity: MainActivity) {
    companion object {
        private val logger = Logger.getLogger(MiscBridge::class.java.name)
    }

    /**
     * The page calls these on a background thread, not the UI thread, so they must not touch views
     * directly.
     */
    @JavascriptInterface
    fun log(text: String?) {
        logger.info(text)
    }

    @JavascriptInterface
    fun openStagingStore() {
        activity.openStagingStore()
    }

    @JavascriptInterface
    fun openMarketFallback() {
        activity.openMarketFallback()
    }

    /** The push data of the intent that started the app, for a page that was not yet prepared. */
    @JavascriptInterface
    fun getDataJson(): String? = activity.dataJson

    /** Answers true only when the page's window.cfaWorkspace.isPrepared() returns true. */
    fun isWorkspacePrepared(): a_1<Boolean> = a_1 { answer ->
        evaluate(
            "(function() { try { return window.cfaWorkspace.isPrepared() === true; } catch (e) { return false; } })();"
        ) { result -> answer(result == "true") }
    }

    fun onFirebaseInstanceIdTokenRefresh() {
        // Without a holder or a stored token, nothing is sent to the page.
        val token = CqgfaApplication.tokenHolder?.token ?: return
        // JSONObject.quote makes a JS string literal, escaping quotes: ab"c becomes "ab\"c".
        callWorkspace("onFirebaseInstanceIdTokenRefresh(${JSONObject.quote(token)})")
    }

    /** [text] is a JS string literal. */
    fun onPushNotificationReceived(text: String) {
        // Inserted as is, so the caller must pass text that is already quoted.
        callWorkspace("onPushNotificationReceived($text)")
    }

    /** [json] is a JSON object, handed to the page as an object. */
    fun onPushNotificationActionRequested(json: String) {
        // Inserted as is, so the page receives an object, not a string.
        callWorkspace("onPushNotificationActionRequested($json)")
    }

    private fun callWorkspace(call: String) {
        // No callback is passed, so the page's return value is ignored.
        evaluate("window.cfaWorkspace.$call;", null)
    }

    /** Views are touched on the UI thread only. */
    private fun evaluate(script: String, callback: ValueCallback<String>?) {
        // Runs at once when already on the UI thread and is posted otherwise. evaluateJavascript's
        // callback also runs on the UI thread.
        activity.runOnUiThread { activity.binding.webView.evaluateJavascript(script, callback) }
    }
}
