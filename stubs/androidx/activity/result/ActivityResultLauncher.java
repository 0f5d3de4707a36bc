// Stand-in for AndroidX ActivityResultLauncher (not served as a jar): starts what a registered contract launches.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
