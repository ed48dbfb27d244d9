/*
 * Two-value enum pairing each block policy with an integer code.
 */
package co.bribetix.android.ohajiki.navigation

enum class BlockPolicy(val code: Int) {
  NONE(0),
  BLOCK(1);

  companion object
}
