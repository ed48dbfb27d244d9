/*
 * Counts activity lifecycle callbacks in process-wide counters and records the package name of the
 * activity that resumed most recently. The counters live in the companion, so every registered
 * instance adds to the same totals. Created, destroyed and save-state events are ignored. Only
 * resumeCount and packageName can be read from outside the class.
 */
package co.bribetix.android.ohajiki

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * アクティビティのライフサイクルイベントを数え、直近に再開したアクティビティのパッケージ名を保持します。
 */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    companion object {
        var resumeCount: Int = 0
        private var pauseCount: Int = 0
        private var startCount: Int = 0
        private var stopCount: Int = 0
        var packageName: String = ""
    }

    override fun onActivityPaused(activity: Activity?) {
        pauseCount ++
    }

    override fun onActivityResumed(activity: Activity?) {
        resumeCount ++
        activity?.let { packageName = it.packageName }
    }

    override fun onActivityStarted(activity: Activity?) {
        startCount ++
    }

    override fun onActivityDestroyed(activity: Activity?) = Unit

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) = Unit

    override fun onActivityStopped(activity: Activity?) {
        stopCount ++
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) = Unit

}
