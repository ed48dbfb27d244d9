/*
 * Lets view holders react to the start and end of touch gestures.
 */
package co.bribetix.android.ohajiki.touch

interface ItemStateListener {

    fun onSelected()

    fun onCleared()
}
