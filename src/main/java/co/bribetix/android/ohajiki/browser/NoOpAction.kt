/*
 * A no-argument action whose invocation does nothing.
 */
package co.bribetix.android.ohajiki.browser

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
