/*
 * A Runnable whose run method does nothing when called.
 */
package co.bribetix.android.ohajiki.browser

object NoOpRunnable : Runnable {
    override fun run() {}
}
