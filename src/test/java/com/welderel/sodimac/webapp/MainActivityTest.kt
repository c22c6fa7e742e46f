/*
 * Checks MainActivity under Robolectric: the start-up load and WebView settings, back navigation,
 * which URLs stay in the WebView, the home button's visibility and click, the scripts run per
 * resource, asset interception and dragging the movable button. Each test reads results from
 * shadows of the WebView and activity.
 */
package com.welderel.sodimac.webapp

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit builds a new instance per test, so every test starts from a freshly set-up activity
     * and its own WebView client.
     */
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val webView = activity.webview!!
    val shadow = shadowOf(webView)
    val client = shadow.webViewClient
    val homeButton = activity.homeButton!!
    val page = "https://example.org/page"

    @Test
    fun launchLoadsHomeWithSettings() {
        assertEquals(activity.HOME_URL, shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.loadsImagesAutomatically)
    }

    @Test
    fun backStepsThroughHistoryOffHomeAndClosesAtHome() {
        webView.loadUrl(page)
        // Off the home URL, back runs history.back() in the page instead of finishing.
        activity.onBackPressed()
        assertEquals("history.back()", shadow.lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)
        webView.loadUrl(activity.HOME_URL)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webLinksStayAndOtherLinksGoToAnotherApp() {
        assertFalse(client.shouldOverrideUrlLoading(webView, page))
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("tel:123", intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        // From here Robolectric checks that a handler exists when an activity is started. The
        // later mailto and null URLs must still be reported as handled.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.c"))
        assertTrue(client.shouldOverrideUrlLoading(webView, null as String?))
    }

    @Test
    fun homeButtonFollowsCommittedPageAndLoadsHome() {
        // The home URL with a trailing slash does not count as home, so the button shows. Only the
        // exact URL hides it.
        webView.loadUrl(activity.HOME_URL + "/")
        client.onPageCommitVisible(webView, webView.url)
        assertEquals(View.VISIBLE, homeButton.visibility)
        homeButton.performClick()
        assertEquals(activity.HOME_URL, shadow.lastLoadedUrl)
        client.onPageCommitVisible(webView, webView.url)
        assertEquals(View.GONE, homeButton.visibility)
    }

    @Test
    fun everyResourceLoadRunsTheCleanUpScriptsInOrder() {
        val scripts = mutableListOf<String>()
        client.onLoadResource(object : WebView(activity) {
            override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
                scripts += script
            }
        }, page)
        // Seven scripts run per resource load. The checks pin the first, fifth and last by their
        // content.
        assertEquals(7, scripts.size)
        assertTrue(scripts[0].contains("RestAccesses-module_download__1ofVl"))
        assertTrue(scripts[4].startsWith("document.evaluate('//*[@id=\"scrollable-content\"]"))
        assertTrue(scripts[6].contains("#main-right-RichText-"))
    }

    @Test
    fun assetRequestsGoToTheAssetLoader() {
        assertNotNull(client.shouldInterceptRequest(webView, "https://appassets.androidplatform.net/assets/a.js"))
        // A null response leaves the home page to load normally.
        assertNull(client.shouldInterceptRequest(webView, activity.HOME_URL))
    }

    fun touch(action: Int, dx: Float) {
        homeButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, homeButton.x + dx, homeButton.y, 0))
    }

    @Test
    fun dragMovesTheButtonWithoutClickingAndTapClicks() {
        webView.loadUrl(page)
        val startX = homeButton.x
        touch(MotionEvent.ACTION_DOWN, 0f)
        // DOWN at offset 0 makes offsetX 0. MOVE at -100 gives newX = x - 100, which is past the
        // slop. The button moves 100 left, and the UP does not click.
        touch(MotionEvent.ACTION_MOVE, -100f)
        touch(MotionEvent.ACTION_UP, 0f)
        assertEquals(startX - 100, homeButton.x, 0.5f)
        assertEquals(page, shadow.lastLoadedUrl)
        touch(MotionEvent.ACTION_DOWN, 0f)
        // A 1-pixel move stays within the slop, so nothing moves and UP clicks, loading home.
        touch(MotionEvent.ACTION_MOVE, 1f)
        touch(MotionEvent.ACTION_UP, 1f)
        assertEquals(startX - 100, homeButton.x, 0.5f)
        assertEquals(activity.HOME_URL, shadow.lastLoadedUrl)
    }
}
