/*
 * Drives MainActivity under Robolectric by calling the WebView client and chrome client callbacks
 * that a real WebView would make. The page's side is played by answering the scripts that the
 * activity evaluates, through the shadow's last callback. Each test builds a fresh activity in the
 * field initializers and closes it afterwards, so no state carries across tests.
 */
package com.gartelix.cqgm2

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.gartelix.cqgm2.prodchina.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Plays the WebView's host through its client callbacks, and the page through its answers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.ShadowFileChooserParams::class])
class MainActivityTest {
    /** Plays the WebView provider's parsing of the file chooser's result. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        /**
         * Returns the chosen URI as a one-element array only when the result is RESULT_OK and the
         * intent carries data, and otherwise returns null, as for a cancelled chooser.
         */
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    /**
     * setup() drives the activity from create through resume and visible, so the start load and
     * the bridge registration have already happened when the fields below read them.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val view = activity.binding.webView
    private val webView = shadowOf(view)
    /**
     * The URL loaded at start, and URLs under it count as inside the portal in these tests.
     */
    private val portal = webView.lastLoadedUrl
    /**
     * The object registered under the name cfaMisc, which tests call directly to play the page.
     */
    private val bridge = webView.getJavascriptInterface("cfaMisc") as MiscBridge

    /**
     * A GET request made with a gesture, for the client callbacks, where only the URL differs from
     * one use to the next.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Runs the tasks queued on the main looper, which is where dialog button handlers and local
     * broadcasts are delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun close() = controller.close()

    @Test
    fun startLoadsThePortalWithTheBridge() {
        val brand = activity.getString(R.string.wpfe_brand_name)
        assertEquals("https://m.portal.example/$brand/mobile", portal)
        assertTrue(webView.getJavascriptInterface("cfaMisc") is MiscBridge)
        // The WebView stays hidden until the first load finishes.
        assertEquals(View.INVISIBLE, view.visibility)
    }

    @Test
    fun finishedLoadShowsThePortal() {
        // When no error was reported before it, a finished load shows the page and hides the
        // progress bar.
        webView.webViewClient.onPageFinished(view, portal)

        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(View.GONE, activity.binding.progressView.visibility)
    }

    /** Finishes the failed load: the page's text goes to cfaMisc.log and the dialog shows. */
    private fun connectionFailedDialog(): AlertDialog {
        // An error reported earlier must make onPageFinished keep the WebView gone instead of
        // showing it.
        webView.webViewClient.onPageFinished(view, portal)
        assertEquals(View.GONE, view.visibility)
        assertEquals("window.cfaMisc.log(document.body.outerText);", webView.lastEvaluatedJavascript)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.connection_failed_title), shadowOf(dialog).title)
        return dialog
    }

    @Test
    fun failedLoadOffersToTryAgain() {
        // The failed request targets the portal URL itself, and the dialog appears only once the
        // load finishes.
        webView.webViewClient.onReceivedError(view, request(portal), null)
        connectionFailedDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // Try again is expected to recreate the activity, so the controller now holds a different
        // instance.
        assertNotSame(activity, controller.get())
    }

    @Test
    fun httpErrorOnThePortalFailsTheLoadAndCancelFinishes() {
        // A 503 on the portal is expected to be handled like a connection error.
        val error = WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null)
        webView.webViewClient.onReceivedHttpError(view, request(portal), error)
        connectionFailedDialog().cancel()
        idle()

        // Cancelling the dialog finishes the activity instead of retrying.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksOutsideThePortalOpenElsewhere() {
        // Clears the activities started during setup, so the next read sees only this test's
        // launch.
        shadowOf(activity).clearNextStartedActivities()
        // A true result means the WebView must not load the link itself, and an ACTION_VIEW intent
        // hands it to another app.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(view, request("https://news.example/a")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://news.example/a", started.dataString)

        // A false result lets the WebView load portal links, and no intent is started.
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(view, request("$portal/orders")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backWalksTheHistoryThenAsksBeforeClosing() {
        // Two history entries, so the first back press can go back once.
        webView.pushEntryToHistory(portal)
        webView.pushEntryToHistory("$portal/orders")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertNull(ShadowToast.getLatestToast())

        // With one entry left there is no page to go back to, so a toast asks for a second press
        // and the activity stays open.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(activity.getString(R.string.press_back_again_to_close_app), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // The press right after the toast finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun confirmDialogAnswersThePage() {
        // Each pass pairs a button with the result the page must get: positive confirms and
        // negative cancels.
        for ((button, confirms) in listOf(DialogInterface.BUTTON_POSITIVE to true, DialogInterface.BUTTON_NEGATIVE to false)) {
            var confirmed = false
            // The receiver runs on both confirm and cancel, and it.result is true only for
            // confirm.
            val result = JsResult { confirmed = it.result }
            // A true result tells the WebView that the activity shows its own dialog and will
            // answer the result.
            assertTrue(webView.webChromeClient.onJsConfirm(view, portal, "Place the order?", result))
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            idle()

            assertEquals(confirms, confirmed)
            // Negative must cancel the result rather than confirm it with false.
            assertEquals(!confirms, shadowOf(result).wasCancelled())
        }
    }

    @Test
    fun chosenFilesReachThePageOnce() {
        // The params' createIntent gives the chooser intent that the activity is expected to
        // launch.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val chosen = mutableListOf<List<Uri>?>()
        // Each delivery to the page appends the chosen URIs, or null, to the chosen list.
        assertTrue(webView.webChromeClient.onShowFileChooser(view, { chosen.add(it?.toList()) }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)

        val file = Uri.parse("content://files/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        // A second result for the same request must not reach the page again.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        // One delivery of exactly one URI shows that the callback is used only once.
        assertEquals(listOf(listOf(file)), chosen)

        // Without params there is no intent to launch, so the activity returns false.
        assertFalse(webView.webChromeClient.onShowFileChooser(view, { chosen.add(it?.toList()) }, null))
    }

    @Test
    fun storeListingsOpenTheStoreAppOrTheWeb() {
        bridge.openMarketFallback()
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        bridge.openStagingStore()
        // The staging store opens the listing of a fixed, different package.
        assertEquals("market://details?id=com.gartelix.cqgm2.stagechina", shadowOf(activity).nextStartedActivity.dataString)

        // No store app, only a browser.
        shadowOf(activity.application).checkActivities(true)
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
        })
        bridge.openStagingStore()
        assertEquals(
            "http://play.google.com/store/apps/details?id=com.gartelix.cqgm2.stagechina",
            shadowOf(activity).nextStartedActivity.dataString
        )
    }

    @Test
    fun intentExtrasAreKeptForThePageUntilAnIntentWithout() {
        // An intent with extras stores them as {"data":{…}} JSON for getDataJson and starts the
        // workspace check.
        controller.newIntent(Intent().putExtra("event_id", "9"))
        assertEquals("""{"data":{"event_id":"9"}}""", bridge.getDataJson())
        // Answering false must evaluate nothing further, so the check is still the last script.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(webView.lastEvaluatedJavascript.contains("isPrepared()"))

        // A later intent without extras clears the stored data.
        controller.newIntent(Intent())
        assertNull(bridge.getDataJson())
    }

    @Test
    fun stopDropsPendingChecksAndDestroyReleasesTheWebView() {
        controller.newIntent(Intent().putExtra("event_id", "9"))
        // The check is still pending when the activity stops, so its late true answer must run
        // nothing.
        controller.pause().stop()
        webView.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertTrue(webView.lastEvaluatedJavascript.contains("isPrepared()"))

        // After resuming, a new intent's check that is answered true hands the data to the page as
        // an object.
        controller.restart().resume()
        controller.newIntent(Intent().putExtra("event_id", "10"))
        webView.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(
            """window.cfaWorkspace.onPushNotificationActionRequested({"data":{"event_id":"10"}});""",
            webView.lastEvaluatedJavascript
        )

        // After destroy the token receiver must be gone. The holder is made anew in each test's
        // Application.onCreate, so a null token shows that the broadcast was ignored.
        controller.pause().stop().destroy()
        LocalBroadcastManager.getInstance(activity)
            .sendBroadcast(Intent("CqgfaFirebaseMessagingService.NewToken").putExtra("token", "t"))
        idle()
        assertNull(CqgfaApplication.tokenHolder!!.token)
        // The WebView is both destroyed and detached from its parent.
        assertTrue(webView.wasDestroyCalled())
        assertNull(view.parent)
    }
}
