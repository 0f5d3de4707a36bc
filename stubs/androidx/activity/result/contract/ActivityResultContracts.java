// Stand-in for AndroidX ActivityResultContracts (not served as a jar): StartActivityForResult, whose launcher starts
// the given Intent and answers with an ActivityResult (see AppCompatActivity.registerForActivityResult).
package androidx.activity.result.contract;

public final class ActivityResultContracts {
    public static final class StartActivityForResult {
    }
}
