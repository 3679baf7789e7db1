/* Stand-in for androidx.activity's ActivityResultLauncher: starts an activity whose result comes back to a callback. */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
