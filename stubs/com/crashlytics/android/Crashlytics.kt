// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics), which is not served here:
// an empty kit object handed to Fabric.with; it reports nothing.
package com.crashlytics.android

class Crashlytics
