package app.io.buffer

import okio.SegmentedByteString

internal object HexDigits {
    @JvmField
    val HEX_DIGIT_CHARS = charArrayOf(
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    )

    /**
     * Accepts either case, so 'B' and 'b' both give 11. Any other char throws
     * IllegalArgumentException.
     */
    @JvmStatic
    fun hexDigitValue(c: Char): Int {
        return when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 0xa
            in 'A'..'F' -> c - 'A' + 0xa
            else -> throw IllegalArgumentException("Unexpected hex digit: $c")
        }
    }

    /**
     * Binary search for offset + 1 among the first segments.size directory values. Returns the
     * matching index or the insertion point.
     */
    @JvmStatic
    fun segmentIndexForOffset(buffer: SegmentedByteString, offset: Int): Int {
        val offsetPlusOne = offset + 1
        var low = 0
        var b = buffer.segments.size - 1

        while (low <= b) {
            val m = (low + b) ushr 1
            val value = buffer.directory[m]
            when {
                value < offsetPlusOne -> low = m + 1
                value > offsetPlusOne -> b = m - 1
                else -> {
                    return m
                }
            }
        }
        // Not found: the insertion point.
        return low
    }
}
