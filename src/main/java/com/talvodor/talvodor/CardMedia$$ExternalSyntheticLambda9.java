/*
 * A Runnable the shrinker synthesised beside CardMedia: reports an exception to a channel result,
 * with the exception's class name as the error code.
 */
package com.talvodor.talvodor;

import com.mr.flutter.plugin.filepicker.MethodResultWrapper;

public final class CardMedia$$ExternalSyntheticLambda9 implements Runnable {
    public final Exception f0;
    public final MethodResultWrapper f1;

    public CardMedia$$ExternalSyntheticLambda9(Exception f0, MethodResultWrapper f1) {
        this.f0 = f0;
        this.f1 = f1;
    }

    @Override
    public void run() {
        f1.error(f0.getClass().getSimpleName(), f0.getMessage(), null);
    }
}
