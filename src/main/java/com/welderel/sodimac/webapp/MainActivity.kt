/*
 * Shows a web shop inside a full-screen WebView and keeps browsing inside the app. onCreate calls
 * initView, which builds the asset loader and binds the views, then calls loadPage to set up the
 * WebView and load HOME_URL. The WebViewClient keeps http(s) links in the WebView, hands other
 * schemes to other apps, serves /assets/ requests through assetLoader and runs JavaScript after
 * each resource load to hide page elements. isHome compares the current URL with HOME_URL and
 * decides both what the back key does and whether the home button shows.
 */
package com.welderel.sodimac.webapp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader

class MainActivity : AppCompatActivity(), View.OnClickListener {

    var webview: WebView? = null
    /**
     * Shown only while the WebView is away from HOME_URL; see displayHomeButton.
     */
    var homeButton: MovableFloatingActionButton? = null

    /**
     * Set in initView before loadPage installs the client whose shouldInterceptRequest reads it;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var assetLoader: WebViewAssetLoader

    /**
     * Matched by exact string equality in isHome, so the same page with a trailing slash or a
     * query string counts as not home.
     */
    val HOME_URL = "https://sodimac.welderel.com/sodimac-cl"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initView()

    }

    /**
     * Away from home, back steps the page's own JavaScript history and the callback only logs; at
     * home the default handler finishes the activity.
     */
    override fun onBackPressed() {
        if (!isHome()) {
            webview!!.evaluateJavascript("history.back()") { returnValue ->
                Log.e("WebAppDebug", "Return page: $returnValue")
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * A null WebView or a null URL (nothing loaded yet) counts as home, so back then falls through
     * to the default handler.
     */
    fun isHome(): Boolean {
        return webview?.url?.let {
            it == HOME_URL
        } ?: true
    }

    fun initView() {

        // Requests whose path starts with /assets/ on the loader's domain are served from the
        // app's assets; for any other request the loader returns null.
        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        webview = findViewById(R.id.webview)

        homeButton = findViewById(R.id.btn_home)
        // Works because MainActivity implements View.OnClickListener, so onClick below receives
        // the tap.
        homeButton?.setOnClickListener (this)


        loadPage()
    }

    fun loadPage() {

        // JavaScript must be on for the evaluateJavascript calls in onBackPressed and
        // onLoadResource to run.
        val settings = webview!!.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true

        webview!!.webViewClient = object: WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                // Only http(s) URLs stay in the WebView; anything else is handed to other apps
                if(URLUtil.isNetworkUrl(url)) {
                    return false
                } else {
                    // A null url returns true, so the navigation is consumed without launching
                    // anything; a tel: link, for example, fails isNetworkUrl and is offered to
                    // another app.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url ?: return true))
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)

                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // No installed app handles the link; the page stays where it is.
                    }
                    // True stops the WebView from loading the URL itself, whether or not an app
                    // was found.
                    return true
                }
            }

            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                // A null result lets the WebView fetch the request from the network as usual.
                return assetLoader.shouldInterceptRequest(Uri.parse(url))
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // Runs after each navigation once new content is visible, so the button is hidden
                // on HOME_URL and shown elsewhere.
                displayHomeButton(!isHome())
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                // Called once per loaded resource, so every script runs many times per page and
                // can reach elements added after earlier runs; results are only logged.
                super.onLoadResource(view, url)

                // Adjust the loaded page: hide or restyle elements not wanted inside the app
                view!!.evaluateJavascript("document.getElementsByClassName('RestAccesses-module_download__1ofVl')[0].style.display='none';") { result ->
                    Log.e("WebAppDebug", "Result: $result")
                }

                view.evaluateJavascript("document.getElementsByClassName('RestAccesses-module_teleMarketingAndMonetizeBanner__B8vf2')[0].style.border = 'none';") { result ->
                    Log.e("WebAppDebug", "Result: $result")
                }

                view.evaluateJavascript("document.getElementsByClassName('NextAccesses-module_categoryWrapper__3nyM4')[2].children[4].style.display = 'none';") { result ->
                    Log.e("WebAppDebug", "Result: $result")
                }

                view.evaluateJavascript("AF('banners','hideBanner',{bannerZIndex:1E3,additionalParams:{p1:'v1',p2:'v2'}});") { result ->
                    Log.e("WebAppDebug", "Result: $result")
                }

                // Locates the link by an absolute XPath, so any change in the page's layout makes
                // it match a different node or none.
                view.evaluateJavascript("document.evaluate('//*[@id=\"scrollable-content\"]/div[1]/div[1]/div/div/div[2]/div[1]/div[3]/a', document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue.href = 'https://www.cmrpuntos.cl/config?integratorID=YOUR_INTEGRATOR_ID&amp;source=web?';\n") { result ->
                    Log.e("WebAppDebug", "Result: $result")
                }

                view.evaluateJavascript("document.querySelectorAll('#asesorOnlineMobile')[0].style.display = 'none';\n") { result ->
                    Log.e("WebAppDebug", "Result: $result")
                }

                view.evaluateJavascript("document.querySelectorAll('#main-right-RichText-5a295f3b-1593-4216-a69a-2b6132bb3b48 > div > div > div > div:nth-child(2) > div')[0].style.display = 'none';\n") { result ->
                    Log.e("WebAppDebug", "Result: $result")
                }


            }
        }
        webview!!.webChromeClient = WebChromeClient()

        // Loading starts only after both clients are set, so the first page already goes through
        // them.
        webview!!.loadUrl(HOME_URL)
    }

    fun displayHomeButton(display: Boolean) {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        homeButton?.visibility = if(display) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View?) {
        // Adds HOME_URL to history again; onPageCommitVisible then hides the button.
        webview?.loadUrl(HOME_URL)
    }
}
