/*
 * A second singleton action that does nothing when invoked and returns Unit.
 */
package co.bribetix.android.ohajiki.browser

object NoOpActionC : () -> Unit {
    override fun invoke() {}
}
