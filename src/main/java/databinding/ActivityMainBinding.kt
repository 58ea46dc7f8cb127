/*
 * Inflates the main layout without a parent and looks up the container, WebView and progress bar
 * once, so callers reach these views through fields.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.gartelix.cqgm2.prodchina.R

/** The binding of res/layout/activity_main.xml, as view binding would make it. */
class ActivityMainBinding private constructor(
    val root: View,
    val container: FrameLayout,
    val webView: WebView,
    val progressView: ProgressBar
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // A null parent with attachToRoot false returns the layout's own root, which the
            // caller must set as its content view.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            // Each !! turns a view missing from the layout into an exception here rather than at
            // first use.
            return ActivityMainBinding(
                root,
                root.findViewById<FrameLayout>(R.id.container)!!,
                root.findViewById<WebView>(R.id.webView)!!,
                root.findViewById<ProgressBar>(R.id.progressView)!!
            )
        }
    }
}
