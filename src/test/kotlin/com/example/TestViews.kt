package com.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import com.example.ui.webview.AndroidWebAppBridge
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Depth-first search of a view tree for the first view of the given type. */
fun <T> View.findFirst(type: Class<T>): T? {
    if (type.isInstance(this)) return type.cast(this)
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findFirst(type)?.let { return it }
    return null
}

/** Runs everything due on the main looper (posted runnables, Compose frames). */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Lays the Compose content out now; Robolectric's window runs no later layout pass by itself. */
@OptIn(ExperimentalComposeUiApi::class)
fun View.layoutCompose() = findFirst(RootForTest::class.java)!!.measureAndLayoutForTest()

/** ShadowWebView that also keeps the last setInitialScale value; install with @Config(shadows). */
@Implements(WebView::class)
class ScaleShadowWebView : ShadowWebView() {
    var lastInitialScale = 0

    @Implementation
    protected fun setInitialScale(scaleInPercent: Int) {
        lastInitialScale = scaleInPercent
    }
}

/** MainActivity started as the launcher starts it, with its WebView and the page bridge. */
class Launched {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView = activity.window.decorView.findFirst(WebView::class.java)!!
    val shadow = Shadow.extract<ScaleShadowWebView>(webView)
    val bridge = shadow.getJavascriptInterface("AndroidApp") as AndroidWebAppBridge

    init { idleMain() }
}
