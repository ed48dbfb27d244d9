/*
 * Supported search engines, each tagged with an offset for lookup, each building its own results
 * URL from a query.
 */
package co.bribetix.android.ohajiki.navigation

enum class SearchEngine(val offset: Int) {
  GOOGLE(0),
  BING(10),
  DuckDuckGo(20);

  fun buildSearchUrl(query: String): String {
    return when (this) {
      // The query is inserted as given, so callers must URL-encode it first.
      GOOGLE -> "https://www.google.com/search?q=$query&num=50"
      BING -> "https://www.bing.com/search?q=$query&count=30"
      DuckDuckGo -> "https://duckduckgo.com/?q=$query"
      else -> "https://www.google.com/search?q=$query&num=50"
    }
  }

  companion object {
    /**
     * first throws NoSuchElementException for any offset other than 0, 10 or 20.
     */
    fun findByOffset(offset: Int): SearchEngine = values().first { it.offset == offset }
  }
}
