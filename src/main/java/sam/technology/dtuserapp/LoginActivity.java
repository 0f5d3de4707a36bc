/*
 * Drives a phone-number and password sign-in screen. onCreate applies the saved display
 * preferences, then setupViews binds widgets and listeners and restoreState fills the form and
 * reveals it after a short delay. A login click locks the form and runs performLogin on a new
 * thread, which fetches the account entry for the typed number. The result returns to the UI
 * thread in handleLoginResponse, which rejects it or stores the session, reports the device and
 * opens LaunchActivity; the form is unlocked afterwards either way. All stored values share one
 * private preferences file.
 */
package sam.technology.dtuserapp;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;

import app.dialogs.UiUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import dev.failsafe.Failsafe;

import org.json.JSONObject;

import dev.failsafe.okhttp.FailsafeCall;

import sam.technology.mytcomuserapp.R;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import static app.dialogs.LookupKeys.decode;

/**
 * ApplySharedPref covers the synchronous commit calls below, and HardwareIds covers the
 * Settings.Secure reads in handleLoginResponse.
 */
@SuppressLint({"ApplySharedPref", "HardwareIds"})
public class LoginActivity extends AppCompatActivity {
    private TextInputEditText numberInput;
    private TextInputEditText passwordInput;
    private MaterialButton loginButton;
    private ProgressBar loginProgress;
    private LinearLayout nonLoginLayout;
    private LinearLayout userInteractionLayout;
    private TextView goOfflineView;
    private TextView dividerView;
    // Opened in setupViews; restoreState and every handler read through it, so setupViews must run
    // before any of them.
    private SharedPreferences prefs;
    private LottieAnimationView loadingAnimation;

    private void setupViews() {
        ToggleSwitch languageToggle = findViewById(R.id.languageToggle);
        // The toggle's starting position mirrors the stored locale: 0 for one value and 1 for any
        // other, matching the mapping in onLanguageChanged.
        int selectedPosition = AppPreferences.getLocale(this).equals(Language.b) ? 0 : 1;
        languageToggle.setCheckedPosition(selectedPosition);
        languageToggle.setOnChangeListener(this::onLanguageChanged);

        userInteractionLayout = findViewById(R.id.userInteractionLinear);
        nonLoginLayout = findViewById(R.id.nonLoginOptions);
        numberInput = findViewById(R.id.number);
        passwordInput = findViewById(R.id.password);
        loginButton = findViewById(R.id.loginButton);
        loginProgress = findViewById(R.id.loginProgress);
        goOfflineView = findViewById(R.id.goOffline);
        dividerView = findViewById(R.id.divider);
        TextView demoView = findViewById(R.id.goDemo);
        loadingAnimation = findViewById(R.id.loadingLottie);
        prefs = getSharedPreferences(decode(""), MODE_PRIVATE);

        // The login button and the offline link share one listener; onLoginClick tells them apart
        // by each view's tag.
        View.OnClickListener loginClicked = this::onLoginClick;
        loginButton.setOnClickListener(loginClicked);
        goOfflineView.setOnClickListener(loginClicked);
        demoView.setOnClickListener(this::onDemoClick);
    }

    private void onLanguageChanged(int position) {
        Language newLanguage;
        if (position == 0) {
            newLanguage = Language.b;
            AppPreferences.setLocale(this, newLanguage);
        } else if (position == 1) {
            newLanguage = Language.c;
            AppPreferences.setLocale(this, newLanguage);
        }

        // Runs for any position, even one outside 0 and 1 that saved no locale, so the screen
        // always restarts.
        UiUtils.finishAndRestart(this);
    }

    private void restoreState() {
        ((ViewGroup) findViewById(R.id.root)).getLayoutTransition()
                .enableTransitionType(LayoutTransition.CHANGING);
        // commit writes synchronously, so the value is already stored before the reads below.
        prefs.edit().putString(decode(""), getString(R.string.hasOffline)).commit();

        String savedNumber = prefs.getString(decode(""), "");
        numberInput.setText(savedNumber);

        // When the stored value equals the decoded constant, the offline link and its divider are
        // hidden, leaving only the main login button.
        if (prefs.getString(decode(""), "").equals(decode(""))) {
            goOfflineView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }

        passwordInput.setOnEditorActionListener(this::onEditorAction);

        // TimerTask runs on the timer's own thread, so view changes must be posted with
        // runOnUiThread.
        Timer hideLoadingTimer = new Timer();
        TimerTask hideLoadingTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(this::updateUi);
                // Cancelling after the single run ends the timer thread instead of leaving it
                // idle.
                hideLoadingTimer.cancel();
            }

            private void updateUi() {
                loadingAnimation.setVisibility(View.GONE);
                userInteractionLayout.setVisibility(View.VISIBLE);
                // The number field gets focus when the stored value is empty; otherwise the
                // password field does, since a saved number is already filled in.
                View focusTarget = prefs.getString(decode(""), "").equals("")
                        ? numberInput : passwordInput;
                focusTarget.requestFocus();
            }
        };
        hideLoadingTimer.schedule(hideLoadingTask, 700L);

        LaunchActivity.fetchConfigAsync(this, false, 0);
        LaunchActivity.startBackgroundLoads(null);

        // A one-shot flag: the toast appears once and the flag is reset to false. A missing key or
        // a non-Boolean value gives null, which never equals TRUE.
        if (Boolean.TRUE.equals(prefs.getAll().get(decode("")))) {
            showToast(decode(""));
            prefs.edit().putBoolean(decode(""), false).apply();
        }
    }

    private void onLoginClick(View view) {
        //noinspection ConstantConditions
        if (numberInput.getText().length() == 0 || passwordInput.getText().length() == 0) {
            UiUtils.showStyledToast(getApplicationContext(), decode(""),
                    Color.BLACK, 16, Color.WHITE, 10,
                    UiUtils.errorType);
            return;
        }
        // For the offline link this compares that link's tag, so the same handler can save a
        // different choice under one key.
        boolean rememberMe = view.getTag().equals(decode(""));
        loginButton.setVisibility(View.GONE);
        loginProgress.setVisibility(View.VISIBLE);
        passwordInput.setEnabled(false);
        nonLoginLayout.setVisibility(View.GONE);
        numberInput.setEnabled(false);

        // Failing to hide the keyboard is ignored so it can never block the login attempt.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(decode(""));
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        } catch (Exception ignore) {
        }

        // OkHttp's execute blocks, and Android forbids network calls on the main thread, so the
        // request runs on a plain background thread.
        new Thread(() -> performLogin(rememberMe)).start();
    }

    private void onDemoClick(View view) {
        prefs.edit().putString(decode(""), decode("")).apply();
        // apply queues the first write and commit writes the second at once; both edits are
        // pending or saved before the delayed navigation runs.
        prefs.edit().putString(decode(""), "").commit();
        //noinspection UnnecessaryLambda
        new Handler().postDelayed(() -> openMainScreen(), 50);
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            // Sound is muted only for this synthetic click, so the keyboard's Go key logs in
            // without a click sound, while tapping the button still plays one.
            loginButton.setSoundEffectsEnabled(false);
            loginButton.performClick();
            loginButton.setSoundEffectsEnabled(true);
            return true;
        }
        return false;
    }

    private void performLogin(boolean rememberMe) {
        try {
            // The number is URI-encoded so characters such as '+' or '/' cannot change the path of
            // the request URL.
            String endpoint = getString(R.string.firebase_database_url)
                    + decode("") + Uri.encode(numberInput.getText().toString())
                    + decode("");

            Request request = new Request.Builder()
                    .url(endpoint)
                    .get()
                    .build();
            Response response = new OkHttpClient().newCall(request).execute();

            // A non-2xx status closes the response and becomes an IOException, which the catch
            // below shows as a toast.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException(decode(""));
            }

            String credentialsJson = Objects.requireNonNull(response.body()).string();
            JSONObject credentials = new JSONObject(credentialsJson);
            // credentials is effectively final and is captured by the lambda, which runs later on
            // the UI thread.
            runOnUiThread(() -> handleLoginResponse(credentials, rememberMe, endpoint));
        } catch (Exception e) {
            runOnUiThread(() -> showError(e));
        }
        // Runs after success and failure alike. runOnUiThread posts in order, so the form is
        // unlocked only after handleLoginResponse or showError has run.
        runOnUiThread(this::showLoginForm);
    }

    private void showLoginForm() {
        loginButton.setVisibility(View.VISIBLE);
        loginProgress.setVisibility(View.GONE);
        nonLoginLayout.setVisibility(View.VISIBLE);
        passwordInput.setEnabled(true);
        numberInput.setEnabled(true);
    }

    private void showError(Exception e) {
        showToast(decode("") + e);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each setting is re-applied with its stored value before super.onCreate, so the layout
        // inflates with them already in effect.
        AppPreferences.setNightMode(this, AppPreferences.getNightMode(this));
        AppPreferences.setFontScale(this, AppPreferences.getFontScale(this));
        AppPreferences.setLocale(this, AppPreferences.getLocale(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        setupViews();
        restoreState();
    }

    private void handleLoginResponse(JSONObject credentials, boolean rememberMe, String endpoint) {
        try {
            EditText errorField;

            // An empty object is treated as no account for the number: the session is cleared and
            // focus goes to the number field.
            if (credentials.length() == 0) {
                LaunchActivity.loggedIn = false;
                prefs.edit().putString(decode(""), "").apply();
                UiUtils.showStyledToast(getApplicationContext(), decode(""),
                        0xFFE53935, 16, Color.WHITE,
                        10, UiUtils.errorType);
                errorField = numberInput;
            } else if (credentials.has(decode(""))
                    && !credentials.has(decode(""))
                    && !credentials.getString(decode("")).isEmpty()
                    && !credentials.getString(decode(""))
                    .equals(Settings.Secure.getString(getContentResolver(), decode("")))) {

                UiUtils.showStyledToast(getApplicationContext(), decode(""),
                        0xFFE53935, 16, Color.WHITE,
                        10, UiUtils.errorType);
                numberInput.setText("");
                passwordInput.setText("");
                return;
            } else if (credentials.getString(decode(""))
                    .equals(passwordInput.getText().toString())) {

                LaunchActivity.loggedIn = true;
                prefs.edit().putString(decode(""), numberInput.getText().toString()).apply();
                prefs.edit().putString(decode(""), passwordInput.getText().toString()).apply();
                prefs.edit().putString(decode(""), credentials.getString(decode(""))).apply();
                prefs.edit().putString(decode(""), credentials.getString(decode("")))
                        .apply();
                // rememberMe picks which of two decoded constants is stored under the same key.
                prefs.edit().putString(decode(""), decode(rememberMe ? "" : ""))
                        .apply();

                // Send this device's id and model to the account entry
                JSONObject updateBody = new JSONObject();
                try {
                    updateBody.put(decode(""), Settings.Secure.getString(getContentResolver(),
                            decode("")));
                    updateBody.put(decode(""), Build.MODEL);
                    Request.Builder requestBuilder = new Request.Builder()
                            .url(endpoint)
                            .patch(RequestBody.create(updateBody.toString(),
                                    MediaType.parse(decode(""))));
                    // The PATCH runs asynchronously with LaunchActivity's retry policy, and its
                    // result is never awaited, so navigation goes ahead without waiting for it.
                    FailsafeCall.with(Failsafe.with(LaunchActivity.retryPolicy))
                            .compose(new OkHttpClient().newCall(requestBuilder.build())).executeAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(decode(""));
                    return;
                }

                // Gson turns the whole entry into a raw HashMap, which becomes the shared session
                // data that LaunchActivity reads.
                LaunchActivity.sessionData = new Gson().fromJson(credentials.toString(), HashMap.class);
                // Posting the navigation makes it run after the showLoginForm call already queued
                // by performLogin.
                new Handler().post(this::openLaunchActivity);
                return;
            } else {
                // Reached when the entry exists but the password does not match; focus moves to
                // the password field.
                LaunchActivity.loggedIn = false;
                prefs.edit().putString(decode(""), "").apply();
                UiUtils.showStyledToast(getApplicationContext(), decode(""),
                        0xFFE53935, 16, Color.WHITE,
                        10, UiUtils.errorType);
                errorField = passwordInput;
            }
            errorField.requestFocus();
        } catch (Exception e) {
            showToast(decode("") + e);
        }
    }

    private void openMainScreen() {
        startActivity(new Intent(this, LaunchActivity.class));
        finish();
    }

    private void openLaunchActivity() {
        startActivity(new Intent(this, LaunchActivity.class));
        finish();
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
