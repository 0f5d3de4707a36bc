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

import dialogs.MessageUtils;

import a4.e_2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import m4.i_2;

import org.json.JSONObject;

import r4.c_2;

import sam.technology.mytcomuserapp.R;

import t5.b0_2;
import t5.c0_2;
import t5.d0_2;
import t5.y_2;
import t5.z_2;

import static dialogs.LookupKeys.decode;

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
    private SharedPreferences prefs;
    private LottieAnimationView loadingAnimation;

    private void setupViews() {
        ToggleSwitch languageToggle = findViewById(R.id.languageToggle);
        int selectedPosition = AppPreferences.getLanguage(this).equals(Language.PRIMARY) ? 0 : 1;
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

        View.OnClickListener loginClicked = this::onLoginClick;
        loginButton.setOnClickListener(loginClicked);
        goOfflineView.setOnClickListener(loginClicked);
        demoView.setOnClickListener(this::onDemoClick);
    }

    private void onLanguageChanged(int position) {
        Language newLanguage;
        if (position == 0) {
            newLanguage = Language.PRIMARY;
            AppPreferences.setLanguage(this, newLanguage);
        } else if (position == 1) {
            newLanguage = Language.SECONDARY;
            AppPreferences.setLanguage(this, newLanguage);
        }

        MessageUtils.finishAndRestart(this);
    }

    private void restoreState() {
        ((ViewGroup) findViewById(R.id.root)).getLayoutTransition()
                .enableTransitionType(LayoutTransition.CHANGING);
        prefs.edit().putString(decode(""), getString(R.string.hasOffline)).commit();

        String savedNumber = prefs.getString(decode(""), "");
        numberInput.setText(savedNumber);

        if (prefs.getString(decode(""), "").equals(decode(""))) {
            goOfflineView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }

        passwordInput.setOnEditorActionListener(this::onEditorAction);

        TimerTask hideLoadingTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(this::updateUi);
            }

            private void updateUi() {
                loadingAnimation.setVisibility(View.GONE);
                userInteractionLayout.setVisibility(View.VISIBLE);
                View focusTarget = prefs.getString(decode(""), "").equals("")
                        ? numberInput : passwordInput;
                focusTarget.requestFocus();
            }
        };
        new Timer().schedule(hideLoadingTask, 700L);

        LaunchActivity.fetchConfigAsync(this, false, 0);
        LaunchActivity.startBackgroundLoads(null);

        if (prefs.getBoolean(decode(""), false)) {
            showToast(decode(""));
            prefs.edit().putBoolean(decode(""), false).apply();
        }
    }

    private void onLoginClick(View view) {
        //noinspection ConstantConditions
        if (numberInput.getText().length() == 0 || passwordInput.getText().length() == 0) {
            MessageUtils.showStyledToast(getApplicationContext(), decode(""),
                    Color.BLACK, 16, Color.WHITE, 10,
                    MessageUtils.errorType);
            return;
        }
        boolean rememberMe = view.getTag().equals(decode(""));
        loginButton.setVisibility(View.GONE);
        loginProgress.setVisibility(View.VISIBLE);
        passwordInput.setEnabled(false);
        nonLoginLayout.setVisibility(View.GONE);
        numberInput.setEnabled(false);

        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(decode(""));
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        } catch (Exception ignore) {
        }

        new Thread(() -> performLogin(rememberMe)).start();
    }

    private void onDemoClick(View view) {
        prefs.edit().putString(decode(""), decode("")).apply();
        prefs.edit().putString(decode(""), "").commit();
        //noinspection UnnecessaryLambda
        new Handler().postDelayed(() -> openMainScreen(), 50);
    }

    private boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_GO) {
            loginButton.setSoundEffectsEnabled(false);
            loginButton.performClick();
            loginButton.setSoundEffectsEnabled(true);
            return true;
        }
        return false;
    }

    private void performLogin(boolean rememberMe) {
        try {
            String endpoint = getString(R.string.firebase_database_url)
                    + decode("") + Uri.encode(numberInput.getText().toString())
                    + decode("");

            b0_2 request = new b0_2.a_2()
                    .m(endpoint)
                    .f()
                    .b();
            d0_2 response = new z_2().a(request).q();

            if (!response.u()) {
                throw new IOException(decode(""));
            }

            String credentialsJson = Objects.requireNonNull(response.c()).N();
            JSONObject credentials = new JSONObject(credentialsJson);
            runOnUiThread(() -> handleLoginResponse(credentials, rememberMe, endpoint));
        } catch (Exception e) {
            runOnUiThread(() -> showError(e));
        }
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
        AppPreferences.applyThemeMode(this, AppPreferences.getThemeMode(this));
        AppPreferences.applyTextScale(this, AppPreferences.getTextScale(this));
        AppPreferences.setLanguage(this, AppPreferences.getLanguage(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        setupViews();
        restoreState();
    }

    private void handleLoginResponse(JSONObject credentials, boolean rememberMe, String endpoint) {
        try {
            EditText errorField;

            if (credentials.length() == 0) {
                LaunchActivity.loggedIn = false;
                prefs.edit().putString(decode(""), "").apply();
                MessageUtils.showStyledToast(getApplicationContext(), decode(""),
                        0xFFE53935, 16, Color.WHITE,
                        10, MessageUtils.errorType);
                errorField = numberInput;
            } else if (credentials.has(decode(""))
                    && !credentials.has(decode(""))
                    && !credentials.getString(decode("")).isEmpty()
                    && !credentials.getString(decode(""))
                    .equals(Settings.Secure.getString(getContentResolver(), decode("")))) {

                MessageUtils.showStyledToast(getApplicationContext(), decode(""),
                        0xFFE53935, 16, Color.WHITE,
                        10, MessageUtils.errorType);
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
                prefs.edit().putString(decode(""), decode(rememberMe ? "" : ""))
                        .apply();

                // Send this device's id and model to the account entry
                JSONObject updateBody = new JSONObject();
                try {
                    updateBody.put(decode(""), Settings.Secure.getString(getContentResolver(),
                            decode("")));
                    updateBody.put(decode(""), Build.MODEL);
                    b0_2.a_2 requestBuilder = new b0_2.a_2()
                            .m(endpoint)
                            .j(c0_2.c(updateBody.toString(),
                                    y_2.f(decode(""))));
                    c_2.h(i_2.a(LaunchActivity.retryingClient, new m4.c0_2[0]))
                            .a(new z_2().a(requestBuilder.b())).d();
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(decode(""));
                    return;
                }

                LaunchActivity.sessionData = new e_2().i(credentials.toString(), HashMap.class);
                new Handler().post(this::openLaunchActivity);
                return;
            } else {
                LaunchActivity.loggedIn = false;
                prefs.edit().putString(decode(""), "").apply();
                MessageUtils.showStyledToast(getApplicationContext(), decode(""),
                        0xFFE53935, 16, Color.WHITE,
                        10, MessageUtils.errorType);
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
