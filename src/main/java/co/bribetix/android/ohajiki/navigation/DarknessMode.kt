/*
 * Reads the darkness setting on every access; unset counts as on.
 */
package co.bribetix.android.ohajiki.navigation

import co.bribetix.android.ohajiki.AppSettings

class DarknessMode {
  companion object {
    val enabled: Boolean
      get() = AppSettings.getBoolean(AppSettings.darknessModeKey, true)
  }
}
