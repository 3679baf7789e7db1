/*
 * Stand-in for Flutter's FlutterActivity (the engine and the Dart UI are not part of this project):
 * a plain Activity that owns a lifecycle and reaches the Dart side through the process's
 * StandInMessenger, on which the subclass creates its channels.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandInMessenger;

public class FlutterActivity extends Activity implements LifecycleOwner {
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    public BinaryMessenger getBinaryMessenger() {
        return StandInMessenger.INSTANCE;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
