package co.bribetix.android.ohajiki

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import co.bribetix.android.ohajiki.browser.BrowserFragment
import co.bribetix.android.ohajiki.browser.BrowserWebView
import co.bribetix.android.ohajiki.tab.TabStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start: runs the app in Robolectric, its host here. MainApplication comes from the manifest,
 * then MainActivity, with a VIEW intent when -Durl=... is given. It lets the main looper run,
 * writes the window to target/start.png and prints the tabs and the URL each web view was handed.
 * Run: mvn -q test -Dtest=Start [-Durl=https://example.com/]
 */
@RunWith(OhajikiTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val url = System.getProperty("url")
        val intent = if (url.isNullOrEmpty()) Intent(Intent.ACTION_MAIN)
        else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        runLooperUntil(3000)

        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/start.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window ${decor.width}x${decor.height} written to ${png.absolutePath}")

        println("Tabs:")
        TabStore.getInstance().items.forEach { println("  ${it.tag}  ${it.title}  ${it.url}") }
        val browser = BrowserFragment.findFragment(activity)
        val list = browser?.view?.findViewById<android.widget.RelativeLayout>(R.id.webListWrapper)
        println("Web views (current last):")
        for (i in 0 until (list?.childCount ?: 0)) {
            val webView = (list!!.getChildAt(i) as android.widget.RelativeLayout).getChildAt(0) as BrowserWebView
            val mark = if (webView == browser.currentWebView) "*" else " "
            println(" $mark ${webView.tag}  ${shadowOf(webView).lastLoadedUrl}")
        }
    }
}
