// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), the analytics
// service that AnalyticsManager hands the app's gesture, switch and delete events to, which is not
// served here: one instance per process that accepts each event and sends nothing.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {}

    companion object {
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics =
                instance ?: FirebaseAnalytics().also { instance = it }
    }
}
