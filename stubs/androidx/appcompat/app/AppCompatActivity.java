// Stand-in for AndroidX AppCompatActivity (not served as a jar): a platform Activity with the support fragment
// manager (the platform one) and activity-result launchers carried over startActivityForResult/onActivityResult.
package androidx.appcompat.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;

public class AppCompatActivity extends Activity {
    private static final int FIRST_REQUEST_CODE = 0x10000;
    private final ArrayList<ActivityResultCallback<ActivityResult>> resultCallbacks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.attach(this);
        super.onCreate(savedInstanceState);
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    /**
     * Unlike AndroidX, which throws when register is called once the activity is started, this
     * stub accepts a registration at any time and numbers request codes upward from
     * FIRST_REQUEST_CODE.
     */
    public ActivityResultLauncher<Intent> registerForActivityResult(
            ActivityResultContracts.StartActivityForResult contract, ActivityResultCallback<ActivityResult> callback) {
        final int requestCode = FIRST_REQUEST_CODE + resultCallbacks.size();
        resultCallbacks.add(callback);
        return new ActivityResultLauncher<Intent>() {
            @Override
            public void launch(Intent input) {
                startActivityForResult(input, requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode - FIRST_REQUEST_CODE;
        if (index >= 0 && index < resultCallbacks.size())
            resultCallbacks.get(index).onActivityResult(new ActivityResult(resultCode, data));
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
