// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which is not served here: with() only keeps the
// kits it was given; nothing is started or sent.
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor(val kits: List<Any>) {
    companion object {
        @JvmStatic
        fun with(context: Context, vararg kits: Any): Fabric = Fabric(kits.toList())
    }
}
