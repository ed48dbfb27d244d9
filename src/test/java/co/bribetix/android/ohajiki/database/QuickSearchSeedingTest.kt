package co.bribetix.android.ohajiki.database

import co.bribetix.android.ohajiki.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

/** The quick-search engines are seeded on the first launch only. */
@RunWith(OhajikiTestRunner::class)
class QuickSearchSeedingTest {

    @Test
    fun firstLaunchSeedsElevenEnginesWithIconsAndASecondStartAddsNone() {
        val app = startApp().application
        assertFalse(isJapaneseLocale())
        // The icons reach the rows after Picasso and the PNG encoding finish.
        runLooperUntil(10000) { LinkItemDatabase(app).items.count { it.pngBytes != null } == 11 }

        val stored = LinkItemDatabase(app).items
        assertEquals(listOf("YouTube", "Image", "Bing", "DuckDuckGo", "Flickr", "Dictionary", "reddit", "Urban",
                "Wikipedia", "Yahoo", "Amazon com"), stored.map { it.title })
        assertTrue(stored.all { it.url.contains("_Q_") && it.bitmap != null })

        // A second start of the application, with the same files and settings.
        LinkItemDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.onCreate()
        runLooperUntil(2000)
        assertEquals(11, LinkItemDatabase.getInstance().items.size)
        assertEquals(11, LinkItemDatabase(app).items.size)
    }
}
