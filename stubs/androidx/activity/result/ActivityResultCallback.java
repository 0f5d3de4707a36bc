// Stand-in for AndroidX ActivityResultCallback (not served as a jar): receives a launched activity's result.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
