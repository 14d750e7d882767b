package app.io.buffer

import okio.Buffer
import okio.Options
import okio.Segment

internal object BufferUtil {
    @JvmField
    val HEX_DIGITS = "0123456789abcdef".toByteArray(Charsets.UTF_8)

    /**
     * Consumes the line and its terminator; newlineIndex must point at a '\n' in this buffer. A
     * '\r' before it is dropped too, so "ab\r\n" with index 3 yields "ab" and removes 4 bytes.
     */
    @JvmStatic
    fun Buffer.readUtf8Line(newlineIndex: Long): String {
        // newlineIndex > 0 keeps an empty line from looking behind index 0.
        if (newlineIndex > 0 && this[newlineIndex - 1] == '\r'.code.toByte()) {
            // Read everything until '\r\n', then skip the '\r\n'.
            val result = this.readString(newlineIndex - 1, Charsets.UTF_8)
            this.skip(2L)
            return result
        } else {
            // Read everything until '\n', then skip the '\n'.
            val result = this.readString(newlineIndex, Charsets.UTF_8)
            this.skip(1L)
            return result
        }
    }

    /**
     * Matches options.trie against the buffered bytes without consuming them. Returns the option
     * index, the longest option matched before a mismatch, -1, or -2 when selectTruncated is set
     * and the bytes ran out first.
     */
    @JvmStatic
    fun Buffer.select(options: Options, selectTruncated: Boolean): Int {
        // An empty buffer counts as ran out.
        val head = this.head ?: return if (selectTruncated) -2 else -1

        var s: Segment? = head
        var data = head.data
        var pos = head.pos
        var limit = head.limit

        val trie = options.trie
        var triePos = 0
        var prefixIndex = -1

        // Each trie node starts with two ints: a scan/select header and the option index ending
        // here, -1 if none.
        navigate@ while (true) {
            val scanOrSelect = trie[triePos++]
            val possibleSuffixIndex = trie[triePos++]
            // Keep the longest option seen so far; a later mismatch returns it.
            if (possibleSuffixIndex != -1) {
                prefixIndex = possibleSuffixIndex
            }

            if (s === null) {
                break@navigate
            }

            val nextStep: Int
            // A negative header means -header literal bytes must match in order. For example, -3
            // needs three bytes.
            if (scanOrSelect < 0) {
                // Scan mode.
                val scanByteLimit = triePos + scanOrSelect * -1
                while (true) {
                    val byte = data[pos++].toInt() and 0xff
                    if (byte != trie[triePos++]) return prefixIndex

                    val scanComplete = triePos == scanByteLimit
                    if (pos == limit) {
                        s = s!!.next!!
                        pos = s.pos
                        limit = s.limit
                        data = s.data

                        // Segments form a ring, so reaching head again means every buffered byte
                        // was read.
                        if (s === head) {
                            if (!scanComplete) break@navigate // Found truncated!
                            s = null // We were exhausted!
                        }
                    }

                    if (scanComplete) {
                        nextStep = trie[triePos]
                        break // Found a scan!
                    }
                }
            } else {
                // Select mode.
                val b = data[pos++].toInt() and 0xff

                // The header is the choice count, and the choice bytes are followed by that many
                // next steps.
                val selectChoiceCount = scanOrSelect
                val selectLimit = triePos + scanOrSelect
                while (true) {
                    if (triePos == selectLimit) return prefixIndex // No select match.

                    if (b == trie[triePos]) {
                        nextStep = trie[triePos + selectChoiceCount]
                        if (pos == limit) {
                            s = s!!.next!!
                            pos = s.pos
                            limit = s.limit
                            data = s.data

                            if (s === head) {
                                s = null // We were exhausted!
                            }
                        }
                        break // Found a select!
                    }
                    triePos++
                }
            }

            // A non-negative step is a final option index. A negative step is the negated trie
            // offset of the next node.
            if (nextStep >= 0) return nextStep
            triePos = -nextStep
        }

        return if (selectTruncated) -2 else prefixIndex
    }
}
