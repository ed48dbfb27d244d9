package co.bribetix.android.ohajiki.navigation

import co.bribetix.android.ohajiki.AppSettings

class AdBlockPrefs {
  companion object {
    var enabled: Boolean = AppSettings.getBoolean(AppSettings.adBlockKey, true)
  }
}
// end of AdBlockPrefs.kt
