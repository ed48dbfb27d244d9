/*
 * Ways to open a URL in tabs, each mapped to the integer code that sendOpenUrlIntent broadcasts.
 */
package co.bribetix.android.ohajiki.navigation

enum class OpenMode(val code: Int) {
  OPEN_IN_CURRENT_TAB(1),
  OPEN_IN_NEW_TAB(2),
  OPEN_IN_NEW_TAB_AT_NEXT(3),
  OPEN_IN_NEW_TAB_WITH_KEEP_CURRENT_AT_NEXT(4),
  OPEN_IN_NEW_TAB_WITH_KEEP_CURRENT_AT_END(5),
  BOOKMARKLET(9);

  companion object
}
