/*
 * Holds one process-wide FirebaseAnalytics reference. getAnalytics throws NullPointerException
 * until setAnalytics stores a non-null instance, and nothing here checks the enabled flag.
 */
package co.bribetix.android.ohajiki

import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsManager {

    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun setAnalytics(analytics: FirebaseAnalytics?) {
        firebaseAnalytics = analytics
    }

    fun getAnalytics(): FirebaseAnalytics = firebaseAnalytics!!

    var enabled: Boolean = true

}
