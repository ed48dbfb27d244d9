package co.bribetix.android.ohajiki

import android.os.Looper
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import androidkeystore.AndroidKeyStoreProvider
import co.bribetix.android.ohajiki.bookmark.BookmarkFragment
import co.bribetix.android.ohajiki.bookmark.BookmarkManager
import co.bribetix.android.ohajiki.database.LinkItemDatabase
import co.bribetix.android.ohajiki.history.HistoryDatabase
import co.bribetix.android.ohajiki.history2.SearchFragment
import co.bribetix.android.ohajiki.history2.SearchHistoryStore
import co.bribetix.android.ohajiki.tab.TabStore
import com.squareup.picasso.Picasso
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Robolectric with the keystore stand-in registered before MainApplication is created. Each test
 * starts as a new process would: the stores' and the broadcast manager's singletons are cleared before the application starts.
 */
class OhajikiTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreProvider.install()
    }

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val statics = listOf(TabStore::class.java, HistoryDatabase::class.java, BookmarkManager::class.java,
                SearchHistoryStore::class.java, LinkItemDatabase::class.java).map { Triple(it, "instance", null) } +
                listOf(Triple(LocalBroadcastManager::class.java, "mInstance", null),
                        Triple(SearchFragment::class.java, "lastQuery", ""),
                        Triple(BookmarkFragment::class.java, "addCurrentPage", false))
        for ((type, field, value) in statics) {
            sandbox.bootstrappedClass<Any>(type).getDeclaredField(field).apply {
                isAccessible = true
                set(null, value)
            }
        }
        // FileProvider keeps the folders it first saw; each test has its own.
        (sandbox.bootstrappedClass<Any>(FileProvider::class.java).getDeclaredField("sCache")
                .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = bootstrappedMethod.declaringClass.classLoader
        // This test's background tasks end here. A result posted later would run in the next
        // test's setup, before its application exists.
        val drained = FutureTask<Unit>({}, Unit)
        (Class.forName("android.os.AsyncTask", false, loader).getField("SERIAL_EXECUTOR").get(null) as Executor)
                .execute(drained)
        drained.get(30, TimeUnit.SECONDS)
        // This test's image loads still under way must not land in the next test's stores.
        val picasso = Class.forName(Picasso::class.java.name, false, loader)
        val singleton = picasso.getDeclaredField("singleton").apply { isAccessible = true }
        singleton.get(null)?.let {
            singleton.set(null, null)
            picasso.getMethod("shutdown").invoke(it)
        }
        super.afterTest(method, bootstrappedMethod)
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

/**
 * The system's answer to the last permission request [activity] made, which must be for
 * [permission] alone: granted or refused, then the result delivered as the system would.
 */
fun answerPermission(activity: android.support.v4.app.FragmentActivity, permission: String, granted: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission
    org.junit.Assert.assertEquals(permission, request.requestedPermissions.single())
    if (granted) shadowOf(activity.application).grantPermissions(permission)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) android.content.pm.PackageManager.PERMISSION_GRANTED
            else android.content.pm.PackageManager.PERMISSION_DENIED))
    runLooperUntil(300)
}

/** Starts MainActivity as the launcher does (a VIEW intent when [url] is given) and lets it settle. */
fun startApp(url: String? = null): MainActivity {
    val intent = if (url == null) android.content.Intent(android.content.Intent.ACTION_MAIN)
    else android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
    val activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    runLooperUntil(1500)
    return activity
}
