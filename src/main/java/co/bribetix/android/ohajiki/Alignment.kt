package co.bribetix.android.ohajiki

/**
 * The alignment values run 0 to 2.
 */
enum class Alignment (val alignmentValue: Int) {
    CENTER(0),
    LEFT(1),
    RIGHT(2);

    /**
     * An empty named companion lets extensions be declared on Alignment itself.
     */
    companion object AlignmentCompanion
}
