// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics), the crash reporter that
// MainApplication hands to Fabric.with, which is not served here: an empty kit; it reports nothing.
package com.crashlytics.android

class Crashlytics
