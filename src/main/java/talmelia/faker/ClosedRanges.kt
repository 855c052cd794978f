package talmelia.faker

import java.util.Random

/**
 * Helpers to work with ranges
 */

fun ClosedRange<Int>.random() =
        Random().nextInt(endInclusive - start + 1) +  start
