/*
 * Splits a character sequence lazily on characters accepted by the matcher in outer.delegate.
 * Characters accepted by trimmer are stripped from both ends of each piece. hasNext finds the next
 * piece and caches it in next. next hands that piece out and resets state, so the following
 * hasNext searches again from offset.
 */
package com.google.common.base

import dagger.internal.DelegateFactory

class SplitterIterator(
    val outer: DelegateFactory,
    splitter: Splitter,
    val toSplit: CharSequence
) : MutableIterator<String?> {
    var next: String? = null
    var state: AbstractIterator.State = AbstractIterator.State.NOT_READY
    /**
     * Start of the next piece; -1 means the last piece has already been produced, so the next
     * hasNext returns false.
     */
    var offset: Int = 0
    val trimmer: CharMatcher.FastMatcher = splitter.trimmer as CharMatcher.FastMatcher
    /**
     * Pieces still allowed before the rest of the input becomes one piece: limit 2 on "a,b,c"
     * gives "a" and then "b,c", because the second call sees limit 1.
     */
    var limit: Int = splitter.limit

    override fun hasNext(): Boolean {
        Preconditions.checkState(state !== AbstractIterator.State.FAILED)
        when (state) {
            AbstractIterator.State.READY -> return true
            AbstractIterator.State.DONE -> return false
            else -> {}
        }
        // State is held at FAILED while the piece is computed, so an exception part way through
        // leaves the iterator failed and the checkState above rejects every later call.
        state = AbstractIterator.State.FAILED
        var segmentStart = offset
        var result: String? = null
        while (true) {
            var match = offset
            if (match == -1) {
                state = AbstractIterator.State.DONE
                result = null
                break
            }
            val delegate = outer.delegate as CharMatcher.Is
            val length = toSplit.length
            // match always starts in the range 0 to length, since offset is only set to match + 1
            // or to -1.
            Preconditions.checkPositionIndex(match, length)
            // Find the next separator at or after the current offset.
            while (true) {
                if (match >= length) {
                    match = -1
                    break
                }
                if (delegate.matches(toSplit[match])) {
                    break
                }
                match++
            }
            if (match == -1) {
                match = toSplit.length
                offset = -1
            } else {
                offset = match + 1
            }
            if (offset == segmentStart) {
                // Empty match at the segment start: step past it and search again.
                offset++
                if (offset > toSplit.length) {
                    offset = -1
                }
                continue
            }
            // Adjacent separators give an empty piece rather than being skipped: ",a" yields ""
            // and then "a".
            while (segmentStart < match && trimmer.matches(toSplit[segmentStart])) {
                segmentStart++
            }
            while (match > segmentStart && trimmer.matches(toSplit[match - 1])) {
                match--
            }
            if (limit == 1) {
                // Last allowed segment takes the rest of the input.
                match = toSplit.length
                offset = -1
                while (match > segmentStart && trimmer.matches(toSplit[match - 1])) {
                    match--
                }
            } else {
                limit = limit - 1
            }
            result = toSplit.subSequence(segmentStart, match).toString()
            break
        }
        next = result
        if (state != AbstractIterator.State.DONE) {
            state = AbstractIterator.State.READY
            return true
        }
        return false
    }

    override fun next(): String? {
        if (hasNext()) {
            // Forces the following hasNext to compute a fresh piece instead of returning the
            // cached one.
            state = AbstractIterator.State.NOT_READY
            val result = next
            next = null
            return result
        } else {
            throw NoSuchElementException()
        }
    }

    override fun remove() {
        throw UnsupportedOperationException()
    }
}
