// Stand-in for Fabric (io.fabric.sdk.android.Fabric), the crash-report service MainApplication starts
// with the Crashlytics kit, which is not served here: with() accepts the kits; nothing is started or sent.
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor() {
    companion object {
        @JvmStatic
        fun with(context: Context, vararg kits: Any): Fabric = Fabric()
    }
}
