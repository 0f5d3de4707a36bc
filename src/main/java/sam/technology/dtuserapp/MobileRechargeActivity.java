/*
 * Runs a mobile recharge screen in which the user enters a number and an amount, and an operator
 * is chosen from the number's prefix or from a spinner. Holding the confirm button fills a
 * progress bar; when it fills, a request string is built and handed to LaunchActivity, either as a
 * submitted request or as an SMS, depending on a stored mode preference. Text watchers and
 * listeners write the shared fields mobileNumber, amount and operatorName, and validateInput reads
 * them. onCreate must call bindViews before populateOperators, which starts a background load of
 * the warning-amount lists and the recent-number history. The history is written back as JSON in
 * onStop.
 */
package sam.technology.dtuserapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dd.CircularProgressButton;
import com.google.android.material.button.MaterialButton;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import app.dialogs.ContactsFragment;
import app.dialogs.LookupKeys;
import app.dialogs.OfferDialogFragment;
import app.dialogs.OperatorAdapter;
import app.dialogs.ProgressDialog;
import app.dialogs.UiUtils;

import sam.technology.mytcomuserapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobileRechargeActivity extends AppCompatActivity {

    // UI components for mobile recharge screen
    private RadioGroup numberTypeGroup;
    /**
     * Gets a dropdown adapter built over recentNumbers, so earlier numbers are offered as the user
     * types.
     */
    private AutoCompleteTextView mobileNumberInput;
    private TextView mobileNumberWarning;
    private RadioButton postpaidButton;
    private LinearLayout checkOffersLayout;
    private TextView powerLoadAlert;
    private MaterialButton allowSmsPermissionButton;
    /**
     * Its progress runs from 0 to 100 while held; 100 marks success and -1 marks the error state.
     */
    private CircularProgressButton confirmButton;

    // Public UI components
    public Spinner operatorSpinner;
    public LinearLayout offerDetailsLayout;
    public TextView driveAlert;
    public EditText moneyAmountInput;

    // Postpaid key and operator list
    private final String postpaidKey = OperatorKeys.POSTPAID.value();
    /**
     * One map per spinner row. Positions matter: validateInput, the prefix watcher and the
     * position-6 check all refer to rows by index.
     */
    private final ArrayList<HashMap<String, Object>> operatorItems = new ArrayList<>();

    // Offer-related variables
    public String offerCode = "";
    /**
     * Prepended to the whole request string; it is empty unless populateOperators switches to
     * offer mode.
     */
    private String offerPrefix = "";

    // Recharge request variables
    private String mobileNumber = "";
    /**
     * Empty whenever the amount field is empty or not above zero.
     */
    private String amount = "";
    /**
     * Operator code from OperatorAdapter for the selected spinner row, refreshed by both the
     * number watcher and the spinner listener.
     */
    private String operatorName = "";

    // Tasks & progress animation
    TimerTask progressTask;
    TimerTask resetTask;
    /**
     * A single Timer thread runs both progress and reset tasks; onDestroy cancels it.
     */
    private final Timer timer = new Timer();
    /**
     * Grows by 1.2 on each 20 ms tick while the button is held.
     */
    private double progressValue = 0;

    // Flag indicating selected number type (prepaid/postpaid)
    private boolean prepaidSelected = true;

    // SharedPreferences holding the stored amount lists
    private SharedPreferences preferences;

    // Warning amount lists loaded from preferences
    private ArrayList<String> warningAmountsA = new ArrayList<>();
    private ArrayList<String> warningAmountsB = new ArrayList<>();
    private ArrayList<String> warningAmountsC = new ArrayList<>();
    private ArrayList<String> warningAmountsD = new ArrayList<>();
    private ArrayList<String> warningAmountsE = new ArrayList<>();

    // Recent numbers history
    private ArrayList<String> recentNumbers = new ArrayList<>();
    private SharedPreferences historyPreferences;

    /**
     * Adds a banner ad and wires an interstitial listener that shows an interstitial as soon as
     * one is ready, so each loadInterstitial call, here and after a completed confirm, can end in
     * a shown ad.
     */
    private void setupAds(Activity activity) {
        IronSourceBannerLayout bannerLayout = IronSource.createBanner(activity, ISBannerSize.BANNER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout bannerContainer = findViewById(R.id.bannerContainer);

        // Index 0 places the banner before any other children already in the container.
        bannerContainer.addView(bannerLayout, 0, params);

        bannerLayout.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                // The banner is made visible only once an ad has actually loaded.
                bannerLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
                // Logs under a tag made of a LookupKeys value plus the numeric error code, with
                // the error message as the text.
                Log.d(LookupKeys.decode("").concat(String.valueOf(error.getErrorCode())), error.getErrorMessage());
            }

            @Override
            public void onBannerAdClicked() {

            }

            @Override
            public void onBannerAdScreenPresented() {

            }

            @Override
            public void onBannerAdScreenDismissed() {

            }

            @Override
            public void onBannerAdLeftApplication() {

            }
        });

        IronSource.loadBanner(bannerLayout);

        IronSource.setInterstitialListener(new InterstitialListener() {
            /**
             * Invoked when Interstitial Ad is ready to be shown after load function was called.
             */
            @Override public void onInterstitialAdReady() {
                // Shown immediately on readiness instead of being kept for a later moment.
                IronSource.showInterstitial();
            }

            /**
             * invoked when there is no Interstitial Ad available after calling load function.
             *
             * @param error - IronSourceError object with the current error
             */
            @Override public void onInterstitialAdLoadFailed(IronSourceError error) {
                Log.d(LookupKeys.decode("").concat(String.valueOf(error.getErrorCode())), error.getErrorMessage());
            }

            /**
             * Invoked when the Interstitial Ad Unit has opened.
             */
            @Override public void onInterstitialAdOpened() {

            }

            /**
             * Invoked when the ad is closed and the user goes back to the application screen.
             */
            @Override public void onInterstitialAdClosed() {

            }

            /**
             * Invoked when called after the showInterstitial function.
             *
             * @param error - IronSourceError object which represents the reason of showInterstitial failure.
             */
            @Override public void onInterstitialAdShowFailed(IronSourceError error) {

            }

            /**
             * Invoked when the end user clicked on the interstitial ad.
             */
            @Override public void onInterstitialAdClicked() {

            }

            /**
             * Invoked each time the Interstitial Ad Unit shows successfully.
             */
            @Override public void onInterstitialAdShowSucceeded() {

            }
        });

        // First interstitial load; later loads come from the confirm flow.
        IronSource.loadInterstitial();
    }

    private void populateOperators() {

        // Row 0 is the placeholder with the no-operator icon and an empty code, selected whenever
        // fewer than three digits are typed.
        HashMap<String, Object> def = new HashMap<>();
        def.put(LookupKeys.decode(""), LookupKeys.decode(""));
        def.put(LookupKeys.decode(""), R.drawable.no_operator_black);
        def.put(LookupKeys.decode(""), "");
        operatorItems.add(def);

        // Each operator row stores a label, an icon resource, a further LookupKeys value and its
        // OperatorKeys code, which OperatorAdapter.getCode is used to read back.
        HashMap<String, Object> gp = new HashMap<>();
        gp.put(LookupKeys.decode(""), LookupKeys.decode(""));
        gp.put(LookupKeys.decode(""), R.drawable.operator_gp);
        gp.put(LookupKeys.decode(""), LookupKeys.decode(""));
        gp.put(LookupKeys.decode(""), OperatorKeys.GP.value());
        operatorItems.add(gp);

        HashMap<String, Object> blink = new HashMap<>();
        blink.put(LookupKeys.decode(""), LookupKeys.decode(""));
        blink.put(LookupKeys.decode(""), R.drawable.operator_bl);
        blink.put(LookupKeys.decode(""), LookupKeys.decode(""));
        blink.put(LookupKeys.decode(""), OperatorKeys.BL.value());
        operatorItems.add(blink);

        HashMap<String, Object> robi = new HashMap<>();
        robi.put(LookupKeys.decode(""), LookupKeys.decode(""));
        robi.put(LookupKeys.decode(""), R.drawable.operator_robi);
        robi.put(LookupKeys.decode(""), LookupKeys.decode(""));
        robi.put(LookupKeys.decode(""), OperatorKeys.ROBI.value());
        operatorItems.add(robi);

        HashMap<String, Object> airtel = new HashMap<>();
        airtel.put(LookupKeys.decode(""), LookupKeys.decode(""));
        airtel.put(LookupKeys.decode(""), R.drawable.operator_airtel);
        airtel.put(LookupKeys.decode(""), LookupKeys.decode(""));
        airtel.put(LookupKeys.decode(""), OperatorKeys.AIRTEL.value());
        operatorItems.add(airtel);

        HashMap<String, Object> teletalk = new HashMap<>();
        teletalk.put(LookupKeys.decode(""), LookupKeys.decode(""));
        teletalk.put(LookupKeys.decode(""), R.drawable.operator_teletalk);
        teletalk.put(LookupKeys.decode(""), LookupKeys.decode(""));
        teletalk.put(LookupKeys.decode(""), OperatorKeys.TELETALK.value());
        operatorItems.add(teletalk);

        HashMap<String, Object> skitto = new HashMap<>();
        skitto.put(LookupKeys.decode(""), LookupKeys.decode(""));
        skitto.put(LookupKeys.decode(""), R.drawable.operator_skitto);
        skitto.put(LookupKeys.decode(""), LookupKeys.decode(""));
        skitto.put(LookupKeys.decode(""), OperatorKeys.SKITTO.value());
        operatorItems.add(skitto);

        // Adapter order fixes the positions: 0 is the placeholder and 1 to 6 are the operators in
        // the order added above.
        operatorSpinner.setAdapter(new OperatorAdapter(MobileRechargeActivity.this, operatorItems));

        // When the launching intent carries this extra, the amount is preset and the field locked
        // so the user cannot change it.
        if (getIntent().hasExtra(LookupKeys.decode(""))) {
            moneyAmountInput.setText(getIntent().getStringExtra(LookupKeys.decode("")));
            moneyAmountInput.setEnabled(false);
        }

        if (getIntent().hasExtra(LookupKeys.decode(""))) {
            // Preselects an operator row from an int extra, falling back to row 0.
            operatorSpinner.setSelection(getIntent().getIntExtra(LookupKeys.decode(""), 0));
        }

        // Offer mode: the prefix and code come from the intent, the prepaid/postpaid choice and
        // the offers link are hidden, and the offer details panel shows the intent's alert text.
        if (getIntent().hasExtra(LookupKeys.decode("")) && getIntent().getStringExtra(LookupKeys.decode("")).equals(LookupKeys.decode(""))) {
            offerPrefix = LookupKeys.decode("");
            offerCode = getIntent().getStringExtra(LookupKeys.decode(""));
            numberTypeGroup.setVisibility(View.GONE);
            checkOffersLayout.setVisibility(View.GONE);
            offerDetailsLayout.setVisibility(View.VISIBLE);
            driveAlert.setText(getIntent().getStringExtra(LookupKeys.decode("")));
        }

        // Focus goes to the number first, which also triggers moveNumberCursorToEnd.
        mobileNumberInput.requestFocus();

        // Runs the preference parsing off the UI thread once adapters and views exist, since
        // loadStoredLists posts back to them.
        new Thread(this::loadStoredLists).start();
    }

    /**
     * Validates user input, builds the final recharge request string,
     * submits it or sends SMS (based on preference), and handles success/failure UI.
     *
     * @return true if the recharge request was successfully submitted or SMS was sent,
     * false otherwise (e.g., validation failed or submission/send failed).
     */
    public boolean validateInput() {

        // All three fields must be set; each watcher clears its field on invalid input, so any
        // partial entry falls through to return false.
        if (!mobileNumber.isEmpty() && !amount.isEmpty() && !operatorName.isEmpty()) {

            // In offer mode the per-operator preference checks below are skipped entirely.
            if (getIntent().hasExtra(LookupKeys.decode(""))
                && getIntent().getStringExtra(LookupKeys.decode("")).equals(LookupKeys.decode(""))) {
            } else {

                // For positions 1 to 6, a stored preference for that operator matching a
                // LookupKeys value refuses the request without showing any result; position 0
                // matches no case and passes.
                switch (operatorSpinner.getSelectedItemPosition()) {

                    case 1:
                        if (LaunchActivity.prefs.getString(LookupKeys.decode(""), "").equals(LookupKeys.decode(""))) {
                            return false;
                        }

                        break;

                    case 2:
                        if (LaunchActivity.prefs.getString(LookupKeys.decode(""), "").equals(LookupKeys.decode(""))) {
                            return false;
                        }

                        break;

                    case 3:
                        if (LaunchActivity.prefs.getString(LookupKeys.decode(""), "").equals(LookupKeys.decode(""))) {
                            return false;
                        }

                        break;

                    case 4:
                        if (LaunchActivity.prefs.getString(LookupKeys.decode(""), "").equals(LookupKeys.decode(""))) {
                            return false;
                        }

                        break;

                    case 5:
                        if (LaunchActivity.prefs.getString(LookupKeys.decode(""), "").equals(LookupKeys.decode(""))) {
                            return false;
                        }

                        break;

                    case 6:
                        if (LaunchActivity.prefs.getString(LookupKeys.decode(""), "").equals(LookupKeys.decode(""))) {
                            return false;
                        }

                        break;
                }
            }

            // Built as operator code, the postpaid key only when postpaid, a separator, the
            // number, a separator, then the amount; e.g. code C, prepaid, number N, amount A gives
            // C+sep+N+sep+A.
            String request = operatorName
                    .concat(prepaidSelected ? "" : postpaidKey)
                    .concat(LookupKeys.decode(""))
                    .concat(mobileNumber)
                    .concat(LookupKeys.decode(""))
                    .concat(amount);
            // Outside offer mode offerPrefix is empty and the request is unchanged.
            request = offerPrefix.concat(request);
            final HashMap<String, Object> params = new HashMap<>();

            // The offer code is attached only when an offer code exists and the final request
            // begins with a specific LookupKeys prefix.
            if (!offerCode.isEmpty() && request.startsWith(LookupKeys.decode(""))) {
                params.put(LookupKeys.decode(""), offerCode);
            }

            // The mode preference chooses between submitRequest and sendSmsMessage; because &&
            // short-circuits, only the matching channel is tried, and if neither mode matches, the
            // failure branch runs.
            if ((LaunchActivity.prefs.getString(LookupKeys.decode(""), "").equals(LookupKeys.decode("")) &&
                LaunchActivity.submitRequest(request, params)) ||
                (LaunchActivity.prefs.getString(LookupKeys.decode(""), "").equals(LookupKeys.decode("")) &&
                LaunchActivity.sendSmsMessage(MobileRechargeActivity.this, request))) {

                // validateInput is called from a worker thread in processConfirm, so the success
                // UI is posted to the UI thread.
                runOnUiThread(this::onRechargeSucceeded);

                return true;
            } else {

                UiUtils.showRequestResultOnUi(MobileRechargeActivity.this, false);
            }
        }

        // A false return makes processConfirm show the button's error state.
        return false;
    }

    /**
     * Handles successful recharge:
     * - Saves entered mobile number to recent history
     * - Shows success result on UI
     * - Clears user input fields as needed
     */
    private void onRechargeSucceeded() {
        // The number is saved to history before the field is cleared below.
        addRecentNumber(mobileNumberInput.getText().toString());
        UiUtils.showRequestResultOnUi(MobileRechargeActivity.this, true);
        // Clearing the number fires the number watcher, which empties mobileNumber and resets the
        // spinner to row 0.
        mobileNumberInput.setText("");
        // The amount is kept only when the intent extra matches the offer value, so a fixed offer
        // amount survives repeated recharges.
        if (!getIntent().hasExtra(LookupKeys.decode("")) || !getIntent().getStringExtra(LookupKeys.decode(""))
                .equals(LookupKeys.decode(""))) {
            moneyAmountInput.setText("");
        }
    }

    /**
     * Loads recent mobile numbers and warning amount lists
     * from SharedPreferences and initializes related UI elements.
     */
    private void loadStoredLists() {

        // Each warning list is a stored string split on a LookupKeys delimiter, with a missing key
        // read as an empty string.
        warningAmountsA = new ArrayList<>(Arrays.asList(preferences.getString(LookupKeys.decode(""), "")
                .split(LookupKeys.decode(""))));

        warningAmountsB = new ArrayList<>(Arrays.asList(preferences.getString(LookupKeys.decode(""), "")
                .split(LookupKeys.decode(""))));

        warningAmountsC = new ArrayList<>(Arrays.asList(preferences.getString(LookupKeys.decode(""), "")
                .split(LookupKeys.decode(""))));

        warningAmountsD = new ArrayList<>(Arrays.asList(preferences.getString(LookupKeys.decode(""), "")
                .split(LookupKeys.decode(""))));

        warningAmountsE = new ArrayList<>(Arrays.asList(preferences.getString(LookupKeys.decode(""), "")
                .split(LookupKeys.decode(""))));

        // These stored entries are not used directly; the regex below extracts group 1 from each
        // entry that fully matches and appends it to the matching warning list.
        ArrayList<String> storedEntriesA = new ArrayList<>(Arrays.asList(preferences.getString(LookupKeys.decode(""), "").split(LookupKeys.decode(""))));

        ArrayList<String> storedEntriesB = new ArrayList<>(Arrays.asList(preferences.getString(LookupKeys.decode(""), "").split(LookupKeys.decode(""))));

        ArrayList<String> storedEntriesC = new ArrayList<>(Arrays.asList(preferences.getString(LookupKeys.decode(""), "").split(LookupKeys.decode(""))));

        ArrayList<String> storedEntriesD = new ArrayList<>(Arrays.asList(preferences.getString(LookupKeys.decode(""), "").split(LookupKeys.decode(""))));

        LookupKeys.decode("");

        // Compiled once and shared by the four threads; each entry gets its own Matcher, since a
        // Matcher is not shared.
        final Pattern pattern = Pattern.compile(LookupKeys.decode(""));

        // Matching happens on a worker thread, but each add is posted to the UI thread, where the
        // amount watcher reads these lists.
        new Thread(() -> {

            for (String entry : storedEntriesA) {

                Matcher matcher = pattern.matcher(entry);

                if (matcher.matches()) {
                    String amount = matcher.group(1);
                    runOnUiThread(() -> warningAmountsA.add(amount));
                }
            }
        }).start();

        new Thread(() -> {

            for (String entry : storedEntriesB) {

                Matcher matcher = pattern.matcher(entry);

                if (matcher.matches()) {
                    String amount = matcher.group(1);
                    runOnUiThread(() -> warningAmountsB.add(amount));
                }
            }
        }).start();

        new Thread(() -> {

            for (String entry : storedEntriesC) {

                Matcher matcher = pattern.matcher(entry);

                if (matcher.matches()) {
                    String amount = matcher.group(1);
                    runOnUiThread(() -> warningAmountsC.add(amount));
                }
            }
        }).start();

        new Thread(() -> {

            for (String entry : storedEntriesD) {

                Matcher matcher = pattern.matcher(entry);

                if (matcher.matches()) {
                    String amount = matcher.group(1);
                    runOnUiThread(() -> warningAmountsD.add(amount));
                }
            }
        }).start();

        // History is a JSON array read with Gson into ArrayList<String>; with no stored value, the
        // empty list from the field initializer stays.
        if (!historyPreferences.getString(LookupKeys.decode(""), "").isEmpty()) {
            recentNumbers = new com.google.gson.Gson().fromJson(historyPreferences.getString(LookupKeys.decode(""), ""), new com.google.gson.reflect.TypeToken<ArrayList<String>>() {}.getType());
        }

        // The adapter must be rebuilt because recentNumbers may now refer to a new list parsed
        // from JSON.
        runOnUiThread(this::refreshNumberAdapter);
    }

    /**
     * Refreshes the number adapter to update the visible list with loaded numbers.
     */
    private void refreshNumberAdapter() {
        // The adapter wraps the current recentNumbers list object with the dropdown item layout.
        mobileNumberInput.setAdapter(new ArrayAdapter<>(
                getBaseContext(), android.R.layout.simple_spinner_dropdown_item, recentNumbers));
    }

    /**
     * Saves recent numbers list to SharedPreferences as JSON.
     */
    private void saveRecentNumbers() {
        // Serializes the whole list; apply() writes to disk asynchronously without blocking
        // onStop.
        historyPreferences.edit().putString(LookupKeys.decode(""),
                new com.google.gson.Gson().toJson(recentNumbers)).apply();
    }

    /**
     * Cursor is forced to the end on number focus.
     *
     * @param view - number view (EditText instance)
     * @param hasFocus - focus state of the view
     */
    private void moveNumberCursorToEnd(View view, boolean hasFocus) {
        if (hasFocus) {
            // Using the text length as the index puts the caret after the last character, or at 0
            // for an empty field.
            mobileNumberInput.setSelection(mobileNumberInput.getText().toString().length());
        }
    }

    /**
     * Cursor is forced to the end on amount focus.
     *
     * @param view - amount view (EditText instance)
     * @param hasFocus - focus state of the view
     */
    private void moveAmountCursorToEnd(View view, boolean hasFocus) {
        if (hasFocus) {
            // Same caret rule as for the number field, applied to the amount input.
            moneyAmountInput.setSelection(moneyAmountInput.getText().toString().length());
        }
    }

    /**
     * Handles press/release of the confirm button and runs the animation flow.
     * On press, it shows the progress animation; on release, it cancels the animation.
     * After the animation completes, it may validate
     * input and proceed with the recharge or request handling.
     *
     * @param view - view instance on which touched happened
     * @param motionEvent - motion event instance in the current touch event
     */
    private boolean onConfirmTouch(View view, MotionEvent motionEvent) {

        // Release or cancel stops the fill; a press released before the threshold never reaches
        // validation.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP|| motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            progressTask.cancel();
            resetTask = new TimerTask() {
                /**
                 * Resets progress to zero and animates UI back to default state.
                 */
                private void resetProgress() {
                    confirmButton.setProgress(0);
                    progressValue = 0;
                }

                @Override
                public void run() {
                    MobileRechargeActivity.this.runOnUiThread(
                            this::resetProgress);
                }
            };

            // The reset runs on the same timer 20 ms later, one tick period, and is then posted to
            // the UI thread to zero the bar and the counter.
            timer.schedule(resetTask, 20);

        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Each press starts the fill from zero, even after an earlier error or success state.
            progressValue = 0;
            confirmButton.setProgress(0);
            progressTask = new TimerTask() {
                /**
                 * Shows success on the confirm button and starts an ad load.
                 */
                private void onSuccess() {
                    confirmButton.setProgress(100);
                    IronSource.loadInterstitial();
                }

                /**
                 * Shows error state on the confirm button when validation/processing fails.
                 */
                private void onFailure() {
                    confirmButton.setProgress(-1);
                }

                /**
                 * Processes confirm logic in background, closes progress dialog, and updates UI accordingly.
                 * @param progressDialog - instance of ProgressDialog to dismiss at the end
                 */
                private void processConfirm(ProgressDialog progressDialog) {

                    // validateInput runs on this worker thread; its result picks which UI callback
                    // is posted, and the dialog dismissal is posted after it.
                    runOnUiThread(validateInput() ? this::onSuccess : this::onFailure);
                    runOnUiThread(progressDialog::dismiss);
                }

                /**
                 * Advances the progress animation on each timer tick and schedules process when almost complete.
                 */
                private void tickProgress() {

                    // Starting at 0 and adding 1.2 per 20 ms tick, the value passes 96 after about
                    // 80 ticks, so the button must be held for roughly 1.6 seconds.
                    if (progressValue > 96) {

                        // When this preference matches, the bar just completes and an interstitial
                        // is loaded, with no validation and no request sent.
                        if (LaunchActivity.prefs.getString(LookupKeys.decode(""), "").equals(LookupKeys.decode(""))) {
                            confirmButton.setProgress(100);
                            IronSource.loadInterstitial();
                        } else {
                            // Otherwise a non-cancelable dialog blocks the screen while
                            // processConfirm runs on a new thread, and the dialog is dismissed
                            // when that finishes.
                            final ProgressDialog progressDialog = new ProgressDialog();
                            progressDialog.setCancelable(false);
                            progressDialog.show(MobileRechargeActivity.this.getSupportFragmentManager(), null);

                            new Thread(() -> processConfirm(progressDialog)).start();
                        }

                        // Cancelling here stops further ticks, so the threshold branch runs once
                        // per press.
                        progressTask.cancel();
                        progressValue = 0;

                    } else {
                        progressValue += 1.2;
                        // The cast truncates, so 2.4 shows as 2 on the button.
                        confirmButton.setProgress((int) progressValue);
                    }
                }

                @Override
                public void run() {
                    MobileRechargeActivity.this.runOnUiThread(
                            this::tickProgress);
                }
            };

            // Ticks start immediately and repeat every 20 ms on the shared Timer thread.
            timer.scheduleAtFixedRate(progressTask, 0, 20);
        }

        // Returning true consumes every touch event, so the button's normal click handling never
        // runs; all confirm logic lives here.
        return true;
    }

    /**
     * Opens contact picker fragment to select a number.
     *
     * @param view - view instance on which click action happened
     */
    private void openContactPicker(View view) {
        // The picker receives the number input view, so a chosen contact can be written into that
        // field.
        new ContactsFragment(mobileNumberInput).show(getSupportFragmentManager(), "");
    }

    /**
     * Handles prepaid radio button state change.
     *
     * @param buttonView - touched radio button
     * @param isChecked - status of radio button checked state
     */
    private void onPrepaidCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // When prepaid is unchecked, the flag turns false and validateInput appends postpaidKey to
        // the operator code.
        prepaidSelected = isChecked;
    }

    /**
     * Opens check offers fragment.
     *
     * @param view - view instance on which click action happened
     */
    private void openCheckOffers(View view) {
        new OfferDialogFragment().show(getSupportFragmentManager(), "");
    }

    /**
     * Navigates back to the previous screen.
     *
     * @param view - retains view instance on which click action happened
     */
    private void navigateBack(View view) {
        onBackPressed();
    }

    /**
     * Opens inbox screen.
     *
     * @param view - view instance on which click action happened
     */
    private void openInbox(View view) {
        startActivity(new Intent(this, InboxActivity.class));
    }

    /**
     * Requests SMS-related permissions from the user.
     *
     * @param view - view instance on which click action happened
     */
    private void requestSmsPermission(View view) {
        // Asks for three permissions under request code 0; onStart re-checks one of them to decide
        // whether to show confirm or the permission button.
        UiUtils.requestPermissions(MobileRechargeActivity.this, new String[] {
                LookupKeys.decode(""),
                LookupKeys.decode(""),
                LookupKeys.decode("")
                }, 0);
    }

    /**
     * Lint is suppressed because the confirm button uses a raw touch listener that never calls
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setNavigationOnClickListener(this::navigateBack);
        // Subtitle is a LookupKeys label followed by a stored preference value in upper case.
        toolbar.setSubtitle(LookupKeys.decode("").concat(LaunchActivity.prefs.getString(LookupKeys.decode(""), "").toUpperCase()));
        ImageView inboxIcon = findViewById(R.id.toolbarInboxIcon);
        ImageView contactIcon = findViewById(R.id.selectNumberFromContactsIcon);
        numberTypeGroup = findViewById(R.id.number_type_radioGroup);
        mobileNumberInput = findViewById(R.id.mobile_number);
        mobileNumberWarning = findViewById(R.id.mobile_number_warning);
        powerLoadAlert = findViewById(R.id.powerLoad_alert);
        operatorSpinner = findViewById(R.id.operatorSpinner);
        RadioButton prepaidButton = findViewById(R.id.type_prepaid);
        postpaidButton = findViewById(R.id.type_postpaid);
        checkOffersLayout = findViewById(R.id.check_offers_linear);
        offerDetailsLayout = findViewById(R.id.offer_details_linear);
        driveAlert = findViewById(R.id.drive_alert);
        moneyAmountInput = findViewById(R.id.money_amount);
        allowSmsPermissionButton = findViewById(R.id.allow_sms_permission);
        confirmButton = findViewById(R.id.confirm_button);
        // Two preference files are used: one for the warning-amount lists and one for the
        // recent-number history.
        preferences = getSharedPreferences(LookupKeys.decode(""), Context.MODE_PRIVATE);
        historyPreferences = getSharedPreferences(LookupKeys.decode(""), Context.MODE_PRIVATE);

        inboxIcon.setOnClickListener(this::openInbox);
        mobileNumberInput.setOnFocusChangeListener(this::moveNumberCursorToEnd);
        moneyAmountInput.setOnFocusChangeListener(this::moveAmountCursorToEnd);
        confirmButton.setOnTouchListener(this::onConfirmTouch);
        contactIcon.setOnClickListener(this::openContactPicker);

        // Number input watcher to help user by auto-selecting operator based on number prefix.
        mobileNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A number is accepted only when it is exactly 11 characters and starts with a
                // required prefix; focus then moves to the amount.
                if (mobileNumberInput.getText().toString().length() == 11
                        && mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))) {
                    mobileNumberWarning.setVisibility(View.INVISIBLE);
                    mobileNumber = mobileNumberInput.getText().toString();
                    moneyAmountInput.requestFocus();
                } else {
                    // Any other length or prefix shows the warning and clears mobileNumber, so
                    // validateInput refuses.
                    mobileNumberWarning.setVisibility(View.VISIBLE);
                    mobileNumber = "";
                }

                // Below three characters the spinner returns to the placeholder; otherwise the
                // first matching prefix wins, and a prefix that matches none leaves the current
                // selection unchanged.
                if (mobileNumberInput.getText().toString().length() < 3) {
                    operatorSpinner.setSelection(0);
                } else if (mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))) {
                    operatorSpinner.setSelection(5);
                } else if (mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))) {
                    operatorSpinner.setSelection(4);
                } else if (mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))
                        || mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))) {
                    operatorSpinner.setSelection(1);
                } else if (mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))) {
                    operatorSpinner.setSelection(3);
                } else if (mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))
                        || mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))) {
                    operatorSpinner.setSelection(2);
                }

                // operatorName is read back from the adapter so it always reflects the row just
                // selected.
                operatorName = ((OperatorAdapter) operatorSpinner.getAdapter()).getCode(operatorSpinner.getSelectedItemPosition());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The operator code is updated on every selection, including those made by the
                // number watcher.
                operatorName = ((OperatorAdapter) operatorSpinner.getAdapter()).getCode(position);
                powerLoadAlert.setVisibility(View.GONE);

                // When this intent extra is present, the prepaid/postpaid visibility set by
                // populateOperators is left untouched.
                if (getIntent().hasExtra(LookupKeys.decode(""))) {
                    return;
                }

                // Row 6 hides the number-type choice and forces prepaid, so no postpaid key is
                // added for that operator.
                if (position == 6) {
                    numberTypeGroup.setVisibility(View.GONE);
                    prepaidButton.setChecked(true);
                    postpaidButton.setChecked(false);
                } else {
                    numberTypeGroup.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        prepaidButton.setOnCheckedChangeListener(this::onPrepaidCheckedChanged);
        checkOffersLayout.setOnClickListener(this::openCheckOffers);

        // Amount input watcher to display the power load alert for listed amounts
        moneyAmountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty or non-positive amount clears amount, re-enables the operator spinner
                // and the postpaid option, and hides the alert.
                if (moneyAmountInput.getText().length() == 0 || Double.parseDouble(moneyAmountInput.getText().toString()) <= 0) {
                    moneyAmountInput.setCursorVisible(false);
                    amount = "";
                    operatorSpinner.setEnabled(true);
                    postpaidButton.setEnabled(true);
                    powerLoadAlert.setVisibility(View.GONE);
                } else {
                    moneyAmountInput.setCursorVisible(true);
                    amount = moneyAmountInput.getText().toString();

                    // Each prefix group checks its own list, and each matching check overwrites
                    // the alert's visibility, so the last group whose prefix matches decides.
                    if (mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))
                            || mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))) {

                        if (warningAmountsA.contains(moneyAmountInput.getText().toString())) {
                            powerLoadAlert.setVisibility(View.VISIBLE);
                        } else {
                            powerLoadAlert.setVisibility(View.GONE);
                        }
                    }

                    if (mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))
                            || mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))) {

                        if (warningAmountsB.contains(moneyAmountInput.getText().toString())) {
                            powerLoadAlert.setVisibility(View.VISIBLE);
                        } else {
                            powerLoadAlert.setVisibility(View.GONE);
                        }
                    }

                    if (mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))) {

                        if (warningAmountsC.contains(moneyAmountInput.getText().toString())) {
                            powerLoadAlert.setVisibility(View.VISIBLE);
                        } else {
                            powerLoadAlert.setVisibility(View.GONE);
                        }
                    }

                    if (mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))) {

                        if (warningAmountsD.contains(moneyAmountInput.getText().toString())) {
                            powerLoadAlert.setVisibility(View.VISIBLE);
                        } else {
                            powerLoadAlert.setVisibility(View.GONE);
                        }
                    }

                    // The fifth list is consulted only for numbers starting with this prefix; any
                    // other number returns here with the visibility set above.
                    if (!mobileNumberInput.getText().toString().startsWith(LookupKeys.decode(""))) {
                        return;
                    }

                    if (warningAmountsE.contains(moneyAmountInput.getText().toString())) {
                        powerLoadAlert.setVisibility(View.VISIBLE);
                    } else {
                        powerLoadAlert.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        allowSmsPermissionButton.setOnClickListener(this::requestSmsPermission);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme, night mode and locale are applied before super.onCreate and setContentView, so
        // the layout inflates with them.
        AppPreferences.setTheme(MobileRechargeActivity.this, AppPreferences.getTheme(MobileRechargeActivity.this));
        AppPreferences.setNightMode(MobileRechargeActivity.this, AppPreferences.getNightMode(MobileRechargeActivity.this));
        AppPreferences.setLocale(MobileRechargeActivity.this, AppPreferences.getLocale(MobileRechargeActivity.this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_recharge);
        // Metadata is set before IronSource.init, and init runs before setupAds creates the
        // banner.
        IronSource.setMetaData(LookupKeys.decode(""), LookupKeys.decode(""));
        IronSource.init(this, getString(R.string.ironSourceAppId));

        // Views must be bound before populateOperators uses the spinner, inputs and preferences.
        bindViews();
        populateOperators();
        setupAds(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to IronSource, as the SDK lifecycle requires.
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the resume to IronSource, matching the pause above.
        IronSource.onResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any leftover success or error state when the screen becomes visible again.
        confirmButton.setProgress(0);

        // Confirm is shown when the mode preference matches and the permission is granted, or when
        // the mode is anything else; otherwise only the permission button appears.
        if ((LaunchActivity.prefs.getString(LookupKeys.decode(""), "").equals(LookupKeys.decode(""))
                && UiUtils.hasPermission(MobileRechargeActivity.this, LookupKeys.decode("")))
                || !LaunchActivity.prefs.getString(LookupKeys.decode(""), "").equals(LookupKeys.decode(""))) {

            confirmButton.setVisibility(View.VISIBLE);
            allowSmsPermissionButton.setVisibility(View.GONE);
        } else {
            confirmButton.setVisibility(View.GONE);
            allowSmsPermissionButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving on stop persists every number added during this visit.
        saveRecentNumbers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending progress and reset tasks; this Timer cannot schedule anything
        // afterwards.
        timer.cancel();
    }

    /**
     * Adds a number to the front of the history and rebinds the dropdown; a number already present
     * keeps its old position.
     */
    public void addRecentNumber(String input) {

        if (!recentNumbers.contains(input)) {
            recentNumbers.add(0, input);
        }

        // At most one entry is added per call, so removing the last one keeps the size at 100;
        // e.g. 100 entries plus a new one gives 101, and the oldest is dropped.
        if (recentNumbers.size() > 100) {
            recentNumbers.remove(recentNumbers.size() - 1);
        }

        // Rebinds with the simple list-item layout, unlike the dropdown layout used by
        // refreshNumberAdapter.
        mobileNumberInput.setAdapter(new ArrayAdapter<>(
                getBaseContext(), android.R.layout.simple_list_item_1, recentNumbers));
    }
}
