/*
 * The record of launched core processes: a read/write gate, shared by launches and taken whole by
 * the orphan kill, and the set of pids launched. The shrinker merged another class into this one:
 * built with its fields, pids may hold that class's value (a ShareSuccessManager).
 */
package com.talvodor.talvodor

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock

class CoreLaunches(@JvmField val gate: Any, @JvmField val pids: Any) {
    /** Kind 0: an open gate and an empty pid set that concurrent launches may add to. */
    constructor(kind: Int) : this(ReentrantReadWriteLock(), ConcurrentHashMap.newKeySet<Int>())
}
