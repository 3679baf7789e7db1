/*
 * A lambda the shrinker synthesised beside WorkManager's Data. The app builds it with kind 21: the
 * kill function NativeHelper.killOrphans hands the set of launched core pids. It kills those still
 * alive, forgets every pid it was given, and returns how many it killed.
 */
package androidx.work;

import android.os.Process;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class Data$$ExternalSyntheticLambda0 implements Function1<Object, Object> {
    public final int kind;

    public Data$$ExternalSyntheticLambda0(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object pidSet) {
        Set<?> pids = (Set<?>) pidSet;
        int killed = 0;
        for (Object pid : new ArrayList<>(pids)) {
            int p = (Integer) pid;
            if (new File("/proc/" + p).exists()) {
                Process.killProcess(p);
                killed++;
            }
            pids.remove(pid);
        }
        return killed;
    }
}
