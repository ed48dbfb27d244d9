package co.bribetix.android.ohajiki.browser

/**
 * An internal Runnable whose run method has no effect.
 */
internal object NoOpTask : Runnable {
    override fun run() {}
}
