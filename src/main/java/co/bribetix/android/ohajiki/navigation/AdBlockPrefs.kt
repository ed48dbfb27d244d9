package co.bribetix.android.ohajiki.navigation

import co.bribetix.android.ohajiki.AppSettings

class AdBlockPrefs {
  companion object {
    val enabled: Boolean
      get() = AppSettings.getBoolean(AppSettings.darknessModeKey, true)
  }
}
// end of AdBlockPrefs.kt
