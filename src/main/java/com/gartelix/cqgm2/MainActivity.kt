/*
 * Hosts one WebView that loads a brand-specific mobile portal and connects it to Android features:
 * Play services checks, store links, file picking, JavaScript confirm dialogs, notifications and
 * back navigation. Push events arrive as local broadcasts in MessageReceiver. A new token is
 * applied and then reported to the page. A message first asks the bridge whether the workspace is
 * prepared, then PushResultCallback either passes the raw JSON to the page or posts a system
 * notification. Tapping that notification delivers the push data as extras, which onNewIntent
 * (also called from onCreate) packs into JSON for the page, while CfaWebViewClient tracks whether
 * the portal page failed and replaces the WebView with a retry dialog.
 */
package com.gartelix.cqgm2

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.gartelix.cqgm2.prodchina.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import com.google.gson.JsonObject
import databinding.ActivityMainBinding
import notifications.NotificationHelper
import org.json.JSONObject
import java.util.logging.Level
import java.util.logging.Logger

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Shared by the activity and its nested classes; the WebChromeClient below has its own
         * logger and reaches this one as MainActivity.logger.
         */
        private val logger = Logger.getLogger(MainActivity::class.java.name)
    }

    /**
     * Receives the results of the isWorkspacePrepared calls made by the receiver and onNewIntent;
     * onStop calls b() on it.
     */
    private val disposables = c5.a_2()

    lateinit var binding: ActivityMainBinding

    /**
     * Created in onCreate and exposed to page scripts as cfaMisc; the receiver, onNewIntent and
     * PushResultCallback dereference it with !!, so it has to be set before any of them runs.
     */
    private var miscBridge: MiscBridge? = null

    private var backToast: Toast? = null

    /**
     * Time of the last back press that showed the exit toast; the initial 0 makes the first press
     * always show the toast.
     */
    private var lastBackPressTime: Long = 0L

    /**
     * The WebView's pending file-chooser callback, held between onShowFileChooser and the launcher
     * result and cleared after use so it is answered only once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    var notificationHelper: NotificationHelper? = null
        private set

    /**
     * JSON built from the latest intent's extras, or null when that intent carried none.
     */
    var dataJson: String? = null
        private set

    /**
     * Runs in both onCreate and onResume, so after the user leaves to resolve a Play services
     * problem the state is checked again on return.
     */
    private fun checkPlayServices() {
        val googleMobileServices = GoogleApiAvailability.getInstance()

        val errorCode = googleMobileServices.isGooglePlayServicesAvailable(this)
        if (errorCode == ConnectionResult.SUCCESS)
            return

        // Reached only when the status isn't SUCCESS; it starts the Play services resolution for
        // this activity.
        googleMobileServices.makeGooglePlayServicesAvailable(this)
    }

    /**
     * Handles the two local broadcast actions registered in onCreate; any other action falls
     * through the when and is ignored.
     */
    inner class MessageReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "CqgfaFirebaseMessagingService.NewToken" -> {
                    // A missing extra becomes an empty string, which the next check skips, so the
                    // bridge only hears of non-empty tokens.
                    val tokenExtra = intent.getStringExtra("token") ?: ""
                    if (!TextUtils.isEmpty(tokenExtra)) {
                        CqgfaApplication.tokenHolder?.applyToken(tokenExtra)

                        // Runs after the token is applied, so the page sees the new token when it
                        // is notified.
                        miscBridge!!.onFirebaseInstanceIdTokenRefresh()
                    }
                }

                "CqgfaFirebaseMessagingService.MessageReceived" -> {
                    // Without notification permission the push is dropped entirely, neither shown
                    // nor handed to the page.
                    if (ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return
                    }

                    val notificationMessageJsonString =
                        intent.getStringExtra("notificationMessageJsonString")
                            ?: ""

                    if (TextUtils.isEmpty(notificationMessageJsonString)) {
                        return
                    }

                    // The bridge's Boolean answer goes to PushResultCallback.onPushResult, which
                    // chooses between the page and a system notification; a failure goes to
                    // NotificationErrorHandler.
                    disposables.a(miscBridge!!.isWorkspacePrepared()
                        .a(
                            PushResultCallback(this@MainActivity, notificationMessageJsonString)::onPushResult,
                            NotificationErrorHandler::onError
                        )
                    )
                }
            }
        }
    }

    private val messageReceiver = MessageReceiver()

    /**
     * Empty package names are ignored. It tries the market scheme first and, if no app handles it,
     * the Play Store web page; a failure there is only logged by openUri.
     */
    private fun openStoreListing(packageName: String) {
        if (TextUtils.isEmpty(packageName)) {
            return
        }

        // Try marketURI, if success we are done.
        var uri = Uri.parse("market://details?id=${packageName}")
        if (openUri(uri)) {
            return
        }

        // Market (Google Play) app seems to be not installed, let's try to open a webbrowser
        uri = Uri.parse("http://play.google.com/store/apps/details?id=${packageName}")
        openUri(uri)
    }

    fun openStagingStore() {
        // A fixed package id, independent of this app's own packageName.
        val packageName = "com.gartelix.cqgm2.stagechina"

        openStoreListing(packageName)
    }

    fun openMarketFallback() {
        // The store listing of the app's own package.
        openStoreListing(packageName)
    }

    /**
     * The runtime notification permission exists only from API 33, so nothing is asked below that
     * or when it is already granted. When the system says a rationale should be shown, the request
     * is skipped too, so no prompt appears in that case.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            return
        }

        // Request code 1; the grant is checked again each time a push message arrives in the
        // receiver.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            1
        )
    }

    /**
     * Returns true once an activity accepts the VIEW intent and false when none handles the
     * scheme, which lets callers try a fallback.
     */
    private fun openUri(uri: Uri): Boolean {

        try {

            startActivity(Intent(Intent.ACTION_VIEW, uri))

            return true
        } catch (e: ActivityNotFoundException) {
            logger.log(
                Level.WARNING,
                "Unsupported uri scheme: $uri.",
                e
            )
        }

        return false
    }

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data =
                WebChromeClient.FileChooserParams.parseResult(
                    result.resultCode,
                    result.data
                )
            filePathCallback?.onReceiveValue(data)
            // Cleared so a later chooser starts with a fresh callback.
            filePathCallback = null
        }

    @SuppressLint("SetJavaScriptEnabled", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkPlayServices()

        // Remote WebView debugging is switched on when the debuggable flag is set in
        // applicationInfo.
        if ((applicationInfo?.flags?.and(ApplicationInfo.FLAG_DEBUGGABLE)) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        LocalBroadcastManager.getInstance(this).registerReceiver(
            messageReceiver,
            IntentFilter().also { filter ->
                filter.addAction("CqgfaFirebaseMessagingService.NewToken")
                filter.addAction("CqgfaFirebaseMessagingService.MessageReceived")
            })

        // Back first walks the WebView's history; the double-press exit applies only when there is
        // no page to go back to.
        onBackPressedDispatcher.addCallback(this) {
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()

                return@addCallback
            }

            // Exit needs two presses within 3.5 s. After a first press at 10000 ms shows the
            // toast, a press at 12000 checks 10000 < 8500, which is false, so the activity
            // finishes. A press at 14000 checks 10000 < 10500, which is true, so the toast shows
            // again.
            if (lastBackPressTime < System.currentTimeMillis() - 3500) {
                backToast = Toast.makeText(
                    this@MainActivity,
                    R.string.press_back_again_to_close_app,
                    Toast.LENGTH_LONG
                )

                backToast!!.show()

                lastBackPressTime = System.currentTimeMillis()
            } else {
                // Cancels the toast so it doesn't stay on screen after the activity finishes.
                if (backToast != null) {
                    backToast!!.cancel()
                }
                finish()
            }
        }

        binding.webView.setBackgroundColor(Color.TRANSPARENT)

        // The portal base with the brand-name string and "mobile" appended as path segments, so a
        // brand name abc gives the base followed by abc/mobile. This string is also the prefix
        // CfaWebViewClient uses to tell portal pages from external links.
        val manifestUrl =
            Uri.parse("https://m.portal.example/").buildUpon()
                .appendPath(getString(R.string.wpfe_brand_name))
                .appendPath("mobile").build().toString()
        binding.webView.webViewClient = CfaWebViewClient(manifestUrl, this)
        binding.webView.webChromeClient = object : WebChromeClient() {
            private val logger = Logger.getLogger("WpfeWebView")

            // Maps page console levels onto java.util.logging levels, leaving only errors and
            // warnings above INFO; returning true marks the message handled.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val level: Level
                when (consoleMessage.messageLevel()) {
                    ConsoleMessage.MessageLevel.ERROR -> level = Level.SEVERE
                    ConsoleMessage.MessageLevel.WARNING -> level = Level.WARNING
                    ConsoleMessage.MessageLevel.LOG -> level = Level.INFO
                    ConsoleMessage.MessageLevel.TIP -> level = Level.INFO
                    ConsoleMessage.MessageLevel.DEBUG -> level = Level.INFO
                    else -> level = Level.INFO
                }

                logger.log(level, consoleMessage.message())

                return true
            }

            override fun onJsConfirm(
                view: WebView,
                url: String,
                message: String, result: JsResult
            ): Boolean {

                // Each way of closing the dialog resolves the JsResult once: OK confirms, while
                // Cancel and a back dismissal cancel, so the page's confirm() call always gets an
                // answer.
                AlertDialog.Builder(this@MainActivity).setTitle("").setMessage(message)
                    .setPositiveButton(android.R.string.ok) { dialog, which -> result.confirm() }
                    .setNegativeButton(
                        android.R.string.cancel
                    ) { dialog, which -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .create().show()
                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Stored before launching so the launcher result can answer it.
                this@MainActivity.filePathCallback = filePathCallback

                try {
                    // Any exception here, including one from a null fileChooserParams, falls to
                    // the catch.
                    fileChooserLauncher.launch(fileChooserParams!!.createIntent())
                } catch (e: Exception) {
                    this@MainActivity.filePathCallback = null

                    MainActivity.logger.log(Level.WARNING, "Failed to open file chooser.", e)

                    // Returning false after clearing the field tells the WebView the chooser
                    // wasn't shown, so this code won't call the callback.
                    return false
                }

                return true
            }
        }

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.databaseEnabled = true
        binding.webView.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.webView.settings.setSupportMultipleWindows(false)

        CookieManager.getInstance().acceptCookie()

        // Built before loadUrl and the onNewIntent call below, both of which lead to code that
        // uses it.
        miscBridge = MiscBridge(this)
        // Page scripts reach this object as window.cfaMisc, the name the failure handler's script
        // calls log on.
        binding.webView.addJavascriptInterface(miscBridge!!, "cfaMisc")

        notificationHelper = NotificationHelper(this)
        requestNotificationPermission()

        binding.webView.loadUrl(manifestUrl)

        // Sends the launch intent through the same extras handling as later intents, so a
        // notification tapped while the activity wasn't running still reaches the page.
        onNewIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Paired with the registration in onCreate so the broadcast manager no longer holds the
        // destroyed activity's receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)

        // Detached from its container before destroy so the destroyed WebView is no longer part of
        // the view hierarchy.
        binding.container.removeView(binding.webView)
        binding.webView.destroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val extras = intent.extras
        if (extras != null) {

            // Non-String extras become null through getString. For example, extras event_id=42
            // give {"data":{"event_id":"42"}}.
            val json = Gson().toJson(
                mapOf(
                    "data" to extras.keySet().associateWith { extras.getString(it) }
                ))
            dataJson = json

            // The page hears of the action only when the bridge reports the workspace prepared; a
            // false answer drops it here, though dataJson still holds the JSON.
            this.disposables.a(
                miscBridge!!
                    .isWorkspacePrepared()
                    .a(
                        { isPrepared ->
                            if (isPrepared) {
                                miscBridge!!.onPushNotificationActionRequested(json)
                            }
                        },
                        DataPushErrorHandler::onError
                    )
            )
        } else {
            dataJson = null
        }
    }

    /**
     * The WebView pauses before the activity's own onPause; pauseTimers halts JavaScript timers
     * for all WebViews in the process, and onResume undoes both in reverse order.
     */
    override fun onPause() {
        binding.webView.onPause()
        binding.webView.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        checkPlayServices()
        binding.webView.resumeTimers()
        binding.webView.onResume()
    }

    override fun onStop() {
        super.onStop()
        // Runs every time the activity stops, not only before it is destroyed.
        disposables.b()
    }

    /**
     * url is the portal prefix built in onCreate; navigations starting with it count as the app's
     * own pages, and all others go to openUri.
     */
    class CfaWebViewClient(val url: String, val activity: MainActivity) : WebViewClient() {
        // Set when loading the main page failed; reset when a main page load starts.
        private var pageFailed = false

        /**
         * Retry recreates the whole activity, which rebuilds the WebView and loads the portal
         * again through onCreate.
         */
        private fun recreateOnRetry(
            activity: MainActivity,
            dialogInterface: DialogInterface, i: Int
        ) {
            activity.recreate()
        }

        /**
         * Dismissing the failure dialog without retrying closes the activity.
         */
        private fun finishOnCancel(
            activity: MainActivity,
            dialogInterface: DialogInterface
        ) {
            activity.finish()
        }

        // The page text returned by the script is not used here.
        private fun ignoreJsOutput(jsString: String?) {
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // Reacts only to finished pages whose URL contains the portal prefix; other pages
            // leave visibility unchanged.
            if (url?.contains(this.url)!!) {
                if (pageFailed) {
                    // On failure the WebView is hidden and its body text goes to the bridge's log
                    // method before the dialog appears; the dialog has no negative button, so a
                    // back dismissal ends in finishOnCancel.
                    activity.binding.webView.visibility = View.GONE

                    activity.binding.webView.evaluateJavascript(
                        "window.cfaMisc.log(document.body.outerText);",
                        this@CfaWebViewClient::ignoreJsOutput
                    )

                    AlertDialog.Builder(activity)
                        .setTitle(R.string.connection_failed_title)
                        .setMessage(
                            R.string.connection_failed_message
                        ).setPositiveButton(
                            R.string.connection_failed_try_again
                        ) { dialogInterface, i -> recreateOnRetry(activity, dialogInterface, i) }
                        .setOnCancelListener { dialogInterface -> finishOnCancel(activity, dialogInterface) }
                        .create().show()
                } else {
                    // A successful portal load reveals the WebView and removes the progress view.
                    activity.binding.webView.visibility = View.VISIBLE
                    activity.binding.progressView.visibility = View.GONE
                }
            }
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)

            // A failing request of any kind, main frame or subresource, marks the page failed if
            // its URL contains the portal prefix.
            if (request?.url.toString().contains(url)) {
                pageFailed = true
            }
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            super.onReceivedHttpError(view, request, errorResponse)

            if (request?.url.toString().contains(url)) {
                // Any status other than 200 counts, so a 404 on a portal stylesheet also leads to
                // the retry dialog.
                if (errorResponse?.statusCode != 200) {
                    pageFailed = true
                }
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Links outside the portal prefix open in an external app; returning true stops the
            // WebView from loading them itself.
            if (!request.url.toString().startsWith(url)) {
                activity.openUri(request.url)

                return true
            }

            // A new in-portal navigation clears any earlier failure, so onPageFinished judges the
            // new page on its own.
            pageFailed = false

            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    /**
     * Handles the bridge's answer for one push message, whose JSON string is read as holding
     * notification and data objects.
     */
    class PushResultCallback(
        private val activity: MainActivity,
        private val notificationMessageJsonString: String
    ) {
        /**
         * True sends the original JSON to the page as a quoted, escaped string; false builds an
         * Android notification instead.
         */
        fun onPushResult(isPushProcessed: Boolean) {
            if (isPushProcessed) {
                activity.miscBridge!!.onPushNotificationReceived(
                    JSONObject.quote(notificationMessageJsonString)
                )
            } else {
                val notificationMessageObject =
                    Gson().fromJson(notificationMessageJsonString, JsonObject::class.java)

                // A message missing either object throws here, while a missing title, body or
                // event_id falls back to an empty string.
                val messageObject: JsonObject = notificationMessageObject.get("notification").asJsonObject
                val dataObject = notificationMessageObject.get("data").asJsonObject

                val title = messageObject.get("title")?.asString ?: ""
                val content = messageObject.get("body")?.asString ?: ""

                val eventId = dataObject.get("event_id")?.asString ?: ""

                val context = activity

                // The app's own launch intent, so tapping the notification reopens this app.
                val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

                intent.setPackage(null)

                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED

                // Each data entry becomes a String extra, and onNewIntent later packs them back
                // into a data map, so a tapped notification reaches the page much like a live
                // push.
                dataObject.asMap().forEach {
                    intent.putExtra(it.key, it.value.asString)
                }

                val builder = NotificationCompat.Builder(
                    context,
                    activity.getString(R.string.default_notification_channel_id)
                )

                builder.setColor(ContextCompat.getColor(context, R.color.colorAccent))
                builder.setSmallIcon(R.drawable.ic_notification)
                builder.setWhen(System.currentTimeMillis())
                builder.setContentTitle(title)
                builder.setContentText(content)

                builder.setAutoCancel(true)
                // Each event id gets its own request code, and so its own PendingIntent, so
                // FLAG_UPDATE_CURRENT doesn't hand an older notification the newest extras.
                builder.setContentIntent(
                    PendingIntent.getActivity(
                        context, eventId.hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)

                val notificationManager = NotificationManagerCompat.from(context)

                if (notificationManager.areNotificationsEnabled()) {
                    // eventId is the tag with id 0, so a second push with the same event id
                    // replaces the first instead of stacking, and every push without an event id
                    // shares the empty tag.
                    notificationManager.notify(eventId, 0, builder.build())
                }
            }
        }

    }

    /**
     * Error callbacks for the two bridge calls only log, so a failed push is neither retried nor
     * shown.
     */
    object NotificationErrorHandler {
        fun onError(e: Throwable) {
            logger.log(Level.WARNING, "Failed to handle push notification.", e)
        }
    }

    object DataPushErrorHandler {
        fun onError(e: Throwable) {
            logger.log(Level.WARNING, "Failed to hand push data to the page.", e)
        }
    }

}
