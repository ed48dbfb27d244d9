package co.bribetix.android.ohajiki

import android.os.Looper
import androidkeystore.AndroidKeyStoreProvider
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Robolectric with the keystore stand-in registered before MainApplication is created.
 */
class OhajikiTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreProvider.install()
    }
}

/** Runs the main looper, letting background tasks finish, until [done] holds or time runs out. */
fun runLooperUntil(timeoutMs: Long = 5000, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        Thread.sleep(10)
    }
}

/** Starts MainActivity as the launcher does (a VIEW intent when [url] is given) and lets it settle. */
fun startApp(url: String? = null): MainActivity {
    val intent = if (url == null) android.content.Intent(android.content.Intent.ACTION_MAIN)
    else android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
    val activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    runLooperUntil(1500)
    return activity
}
