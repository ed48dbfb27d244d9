/*
 * A no-argument action that has no effect when invoked.
 */
package co.bribetix.android.ohajiki.browser

internal object EmptyUnitAction : () -> Unit {
    override fun invoke() {}
}
