/*
 * Sorts app maps by appName, case-sensitively; a missing or non-String appName throws at the cast.
 */
package com.talvodor.talvodor

import java.util.Comparator

import kotlin.comparisons.compareValues

class AppNameComparator : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int =
        compareValues(a["appName"] as String, b["appName"] as String)
}
