/*
 * A Runnable the shrinker synthesised beside WorkManager's Processor. Kind 25, the one the app
 * builds, answers a mobile_scanner start with the started preview: its texture id, size, whether it
 * has a torch and how many cameras there are.
 */
package androidx.work.impl;

import com.mr.flutter.plugin.filepicker.MethodResultWrapper;

import dev.steenbakker.mobile_scanner.objects.MobileScannerStartParameters;

import java.util.HashMap;
import java.util.Map;

public final class Processor$$ExternalSyntheticLambda2 implements Runnable {
    public final Object f0;
    public final int kind;
    public final Object f1;

    public Processor$$ExternalSyntheticLambda2(Object f0, int kind, Object f1) {
        this.f0 = f0;
        this.kind = kind;
        this.f1 = f1;
    }

    @Override
    public void run() {
        MobileScannerStartParameters parameters = (MobileScannerStartParameters) f1;
        Map<String, Object> size = new HashMap<>();
        size.put("width", parameters.getWidth());
        size.put("height", parameters.getHeight());
        Map<String, Object> reply = new HashMap<>();
        reply.put("textureId", parameters.getId());
        reply.put("size", size);
        reply.put("torchable", parameters.getHasFlashUnit());
        reply.put("numberOfCameras", parameters.getNumberOfCameras());
        ((MethodResultWrapper) f0).success(reply);
    }
}
