/*
 * Holds the fixed set of bundled core binary file names, built once at class load.
 */
package com.talvodor.talvodor;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class NativeHelperKt {
    /* File names of the bundled core binaries. */
    public static final Set CORE_BINARIES;
    static {
        CORE_BINARIES = ArraysKt.toSet(new String[]{"libxray.so", "libmihomo.so"});
    }
}
