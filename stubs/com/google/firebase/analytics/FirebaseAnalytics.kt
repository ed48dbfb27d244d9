// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which is not served here:
// one instance per process that records every logged event in memory instead of sending it.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    /** The events logged so far, oldest first: name and parameters. */
    val events: MutableList<Pair<String, Bundle?>> = mutableListOf()

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics =
                instance ?: FirebaseAnalytics().also { instance = it }
    }
}
