package com.gartelix.cqgm2

import com.gartelix.cqgm2.prodchina.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsThePortalWithTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.binding.webView)

        val brand = activity.getString(R.string.wpfe_brand_name)
        assertEquals("https://m.portal.example/$brand/mobile", webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("cfaMisc") is MiscBridge)
    }
}
