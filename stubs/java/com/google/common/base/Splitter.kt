/*
 * Stand-ins for the Guava base classes whose hidden members the shrunk SplitterIterator reaches
 * (the real Splitter, CharMatcher and AbstractIterator keep them private): a splitter's trimmer and
 * piece limit, character matchers, and the iterator states. They take the real classes' place on
 * the class path Robolectric shares, so they also serve the calls it makes there: Splitter.on a
 * single character with split or splitToList (through SplitterIterator), and
 * CharMatcher.whitespace().collapseFrom.
 */
package com.google.common.base

import dagger.internal.DelegateFactory

class Splitter(@JvmField val trimmer: CharMatcher, @JvmField val limit: Int, private val separator: Char = ',') {
    companion object {
        private val NONE = object : CharMatcher.FastMatcher() {
            override fun matches(c: Char) = false
        }

        @JvmStatic
        fun on(separator: Char) = Splitter(NONE, Int.MAX_VALUE, separator)

        @JvmStatic
        fun on(separator: String) = on(separator.single())
    }

    fun split(sequence: CharSequence): Iterable<String> = Iterable {
        SplitterIterator(DelegateFactory(CharMatcher.Is(separator)), this, sequence).asSequence().map { it!! }.iterator()
    }

    fun splitToList(sequence: CharSequence): List<String> = split(sequence).toList()
}

abstract class CharMatcher {
    abstract fun matches(c: Char): Boolean

    /** Replaces each run of matching characters with one [replacement]. */
    fun collapseFrom(sequence: CharSequence, replacement: Char): String = buildString {
        var inRun = false
        for (c in sequence) {
            if (!matches(c)) append(c) else if (!inRun) append(replacement)
            inRun = matches(c)
        }
    }

    abstract class FastMatcher : CharMatcher()

    /** Matches exactly one character. */
    class Is(private val match: Char) : FastMatcher() {
        override fun matches(c: Char) = c == match
    }

    companion object {
        @JvmStatic
        fun whitespace(): CharMatcher = object : FastMatcher() {
            override fun matches(c: Char) = Character.isWhitespace(c)
        }
    }
}

class AbstractIterator {
    enum class State { READY, NOT_READY, DONE, FAILED }
}
