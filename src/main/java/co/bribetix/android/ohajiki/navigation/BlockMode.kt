/*
 * Two-value enum pairing each block mode with an integer code.
 */
package co.bribetix.android.ohajiki.navigation

enum class BlockMode(val code: Int) {
  NONE(0),
  BLOCK(1);

  companion object
}
