/*
 * Sets up process-wide services when the app process starts. onCreate first wires analytics and
 * crash reporting, then reads settings and derives a persistent install id that is stored only in
 * encrypted form. It then gives each store the application context before any of them is created.
 * History, bookmarks and search history are created on background tasks. The link item database is
 * created the same way, and on the main thread afterwards it is seeded once with a
 * locale-dependent list of search engines. Analytics is off after the first launch until
 * onTrimMemory reports that the UI is hidden.
 */
package co.bribetix.android.ohajiki

import android.app.Application
import android.content.ComponentCallbacks2
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.AsyncTask
import co.bribetix.android.ohajiki.bookmark.BookmarkManager
import co.bribetix.android.ohajiki.browser.KeyStoreCipher
import co.bribetix.android.ohajiki.database.LinkItem
import co.bribetix.android.ohajiki.database.LinkItemDatabase
import co.bribetix.android.ohajiki.history.HistoryDatabase
import co.bribetix.android.ohajiki.history2.SearchHistoryStore
import co.bribetix.android.ohajiki.navigation.RoundedCornersTransformation
import co.bribetix.android.ohajiki.tab.TabStore
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import io.fabric.sdk.android.Fabric
import java.util.Date
import java.util.UUID
import kotlin.jvm.internal.Ref

class MainApplication : Application() {

    companion object {
        private val logTag = String.generateUuid()
    }

    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, capabilities)
        }

        override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
            super.onLinkPropertiesChanged(network, properties)
        }

        override fun onLosing(network: Network, maxMsToLive: Int) {
            super.onLosing(network, maxMsToLive)
        }

    }

    /**
     * Runs only the first lambda passed to execute on a background thread and ignores any extra
     * ones. Nothing happens on completion.
     */
    private inner class ActionTask : AsyncTask<() -> Unit, Unit, Unit?>() {

        override fun doInBackground(vararg params: () -> Unit): Unit? {
            params[0]()
            return null
        }

        override fun onPostExecute(result: Unit?) {
        }

    }

    /**
     * Runs its lambda in the background like ActionTask, but onPostExecute then runs on the main
     * thread. Seeding therefore starts only after LinkItemDatabase.getInstance has returned.
     */
    private inner class SearchEnginesTask : AsyncTask<() -> Unit, Unit, Unit?>() {
        override fun doInBackground(vararg params: () -> Unit): Unit? {
            params[0]()
            return null
        }

        override fun onPostExecute(result: Unit?) {
            // The flag defaults to true, so seeding happens on the first completed run. It is
            // cleared before any insert, so a run that stops partway is not repeated.
            if (AppSettings.getBoolean(AppSettings.searchEnginesInitKey, true)) {
                AppSettings.setBoolean(AppSettings.searchEnginesInitKey, false)

                val db = LinkItemDatabase.getInstance()

                // The corner radius is half the icon size. For example, 50 dip at density 2 gives
                // 100 px and a radius of 50.
                val size = dipToPx(50)
                val transformation = RoundedCornersTransformation(size / 2)
                // Kotlin Ref boxes let the loader and the batch action share a single mutable
                // duration and counter. Any change one of them makes is visible to the other.
                val duration = Ref.DoubleRef()
                duration.element = 10000.0

                // This count must equal the number of accept calls in the matching branch below:
                // 14 for Japanese and 11 otherwise. The batch action and the assertion both rely
                // on it.
                val itemCount = if (isJapaneseLocale()) 14 else 11

                val batchCount = Ref.IntRef()
                batchCount.element = 0
                val action = LinkItemDatabase.BatchInsertAction(db, batchCount, itemCount)

                val addResults = ArrayList<LinkItem>()
                val loadItem = LinkItemDatabase.AddItemLoader(db, duration, action, size, transformation, addResults)

                // Each call passes a title, a URL template containing the _Q_ token, and an icon
                // resource.
                if (isJapaneseLocale()) {
                    loadItem.accept("YouTube", "https://www.youtube.com/results?search_query=_Q_", R.drawable.ts_youtube)
                    loadItem.accept("リアルタイム", "http://realtime.search.yahoo.co.jp/search?p=_Q_", R.drawable.ts_yahoo)
                    loadItem.accept("Image", "https://www.google.com/search?q=_Q_&num=50&tbm=isch", R.drawable.ts_image)
                    loadItem.accept("Yahoo jp", "http://search.yahoo.co.jp/search?p=_Q_", R.drawable.ts_yahoo_search)
                    loadItem.accept("Bing", "https://www.bing.com/search?q=_Q_&count=30", R.drawable.ts_bing)
                    loadItem.accept("DuckDuckGo", "https://duckduckgo.com/?q=_Q_", R.drawable.ts_duckduckgo)
                    loadItem.accept("Flickr", "https://www.flickr.com/search?sort=relevance&text=_Q_", R.drawable.ts_flickr)
                    loadItem.accept("Dictionary", "http://www.thefreedictionary.com/_Q_", R.drawable.ts_dictionary_com)
                    loadItem.accept("英辞郎", "http://eow.alc.co.jp/search?q=_Q_", R.drawable.ts_eijiro)
                    loadItem.accept("Weblio", "http://ejje.weblio.jp/content/_Q_", R.drawable.ts_weblio)
                    loadItem.accept("reddit", "http://www.reddit.com/search?q=_Q_", R.drawable.ts_reddit)
                    loadItem.accept("Urban", "http://www.urbandictionary.com/define.php?term=_Q_", R.drawable.ts_urban)
                    loadItem.accept("Wikipedia", "http://wikipedia.org/wiki/Special:Search/_Q_", R.drawable.ts_wikipedia)
                    loadItem.accept("Amazon jp", "https://www.amazon.co.jp/s/?field-keywords=_Q_", R.drawable.ts_amazon)
                } else {
                    loadItem.accept("YouTube", "https://www.youtube.com/results?search_query=_Q_", R.drawable.ts_youtube)
                    loadItem.accept("Image", "https://www.google.com/search?q=_Q_&num=50&tbm=isch", R.drawable.ts_image)
                    loadItem.accept("Bing", "https://www.bing.com/search?q=_Q_&count=30", R.drawable.ts_bing)
                    loadItem.accept("DuckDuckGo", "https://duckduckgo.com/?q=_Q_", R.drawable.ts_duckduckgo)
                    loadItem.accept("Flickr", "https://www.flickr.com/search?sort=relevance&text=_Q_", R.drawable.ts_flickr)
                    loadItem.accept("Dictionary", "http://www.thefreedictionary.com/_Q_", R.drawable.ts_dictionary_com)
                    loadItem.accept("reddit", "http://www.reddit.com/search?q=_Q_", R.drawable.ts_reddit)
                    loadItem.accept("Urban", "http://www.urbandictionary.com/define.php?term=_Q_", R.drawable.ts_urban)
                    loadItem.accept("Wikipedia", "http://wikipedia.org/wiki/Special:Search/_Q_", R.drawable.ts_wikipedia)
                    loadItem.accept("Yahoo", "https://search.yahoo.com/search?p=_Q_", R.drawable.ts_yahoo_search)
                    loadItem.accept("Amazon com", "https://www.amazon.com/s/?field-keywords=_Q_", R.drawable.ts_amazon)
                }

                // Checks that the loader recorded exactly one result for each accept call.
                assert(addResults.size == itemCount)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        AnalyticsManager.setAnalytics(FirebaseAnalytics.getInstance(this))

        Fabric.with(this, Crashlytics())

        registerActivityLifecycleCallbacks(ActivityTracker())

        AppSettings.initialize(this)
        // The default is true, so this runs only on the very first launch. Analytics stays off
        // until onTrimMemory turns it back on.
        if (AppSettings.getBoolean(AppSettings.firstLaunchKey, true)) {
            AppSettings.setBoolean(AppSettings.firstLaunchKey, false)
            AnalyticsManager.enabled = false
        }

        Date().time

        //
        // keystore
        //
        KeyStoreCipher.instance = KeyStoreCipher(this)
        // An empty stored value means no install id exists yet, so a new one is generated.
        val uuidStr = AppSettings.getString(AppSettings.uuidKey, "")
        if (uuidStr.isEmpty()) {
            var uuid: String = ""
            // Each UUID gives 32 hex digits once its dashes are stripped, so two passes reach 64.
            // The substring then keeps the last 64, and the result is upper-cased.
            while (uuid.length < 64) uuid += UUID.randomUUID().toString().replace("[^0-9a-fA-F]".toRegex(), "")
            uuid = uuid.substring(uuid.length - 64).toUpperCase()
            installId = uuid
            // Only the encrypted form is written to settings. Later launches decrypt it back into
            // the install id.
            uuid = KeyStoreCipher.instance.encrypt(installId)
            AppSettings.setString(AppSettings.uuidKey, uuid)
        } else {
            // On later launches the install id is recovered by decrypting the stored value with
            // the same KeyStoreCipher.
            installId = KeyStoreCipher.instance.decrypt(uuidStr)
        }

        // Every store needs its context before the getInstance and obtain calls below, several of
        // which run on background threads.
        TabStore.appContext = this
        HistoryDatabase.appContext = this
        BookmarkManager.appContext = this
        SearchHistoryStore.appContext = this
        LinkItemDatabase.appContext = this

        // Only TabStore is created synchronously on the main thread. The following tasks are
        // queued on AsyncTask's default executor, which runs them one after another.
        TabStore.getInstance()

        ActionTask().execute({
            HistoryDatabase.getInstance()
        })
        ActionTask().execute({
            BookmarkManager.obtain()
        })
        ActionTask().execute({
            SearchHistoryStore.getInstance()
        })

        SearchEnginesTask().execute({
            LinkItemDatabase.getInstance()
        })
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        when (level) {
            // Only the UI-hidden level acts, and every other level is ignored. Re-enabling
            // analytics here undoes the first-launch switch-off once the user leaves the UI.
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> AnalyticsManager.enabled = true
        }
    }
}
