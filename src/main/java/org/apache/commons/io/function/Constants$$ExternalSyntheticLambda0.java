/*
 * Throw helpers the shrinker outlined into one synthetic class: m for a required value that was
 * null, m$3 for a state that must not happen.
 */
package org.apache.commons.io.function;

public final class Constants$$ExternalSyntheticLambda0 {
    private Constants$$ExternalSyntheticLambda0() {
    }

    public static void m(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void m$3(String message) {
        throw new IllegalStateException(message);
    }
}
