/*
 * Collects a mobile number, an operator code and an amount, and when the confirm button is held
 * down long enough it builds a request string and sends it through either
 * LaunchActivity.submitRequest or LaunchActivity.sendSmsMessage, chosen by a mode value stored in
 * LaunchActivity.prefs. Text watchers and the spinner listener copy accepted input into the
 * mobileNumber, amount and operator fields, and checkAndSubmit reads only those fields, never the
 * views. One shared Timer drives the hold progress in 20 ms ticks, and a release resets it. Recent
 * numbers are stored as JSON in private preferences, read in loadServices and written in onStop.
 * IronSource banner and interstitial ads are set up after the views in onCreate.
 */
package sam.technology.dtuserapp;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import app.dialogs.OperatorAdapter;
import app.dialogs.ProgressDialog;
import app.dialogs.StringDecoder;
import app.dialogs.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import sam.technology.mytcomuserapp.R;

public class MobileBankingActivity extends AppCompatActivity {
    private AutoCompleteTextView mobileNumberInput;
    private TextView mobileNumberWarning;
    private Spinner operatorSpinner;
    private EditText moneyAmountInput;
    private CircularProgressButton confirmButton;
    private MaterialButton allowSmsButton;
    private SharedPreferences preferences;
    /**
     * Created anew on each ACTION_DOWN and cancelled either when the hold completes or when the
     * finger lifts; releaseTask is a one-shot that clears the button 20 ms after release.
     */
    TimerTask holdTask;
    TimerTask releaseTask;
    /**
     * A single timer thread runs every hold and release task; onDestroy cancels it, and after that
     * no further task can be scheduled on it.
     */
    private final Timer timer=new Timer();

    /**
     * Hold progress in percent, raised by 1.2 on each tick until it passes 96.
     */
    private double progress=0D;
    /**
     * An empty string in any of these three fields means "not valid or not chosen", and
     * checkAndSubmit refuses to send while any one of them is empty.
     */
    private String mobileNumber="";
    private String amount="";
    private String operator="";

    /**
     * Newest first and capped at 100 entries by addRecentNumber; loadServices replaces it with the
     * stored list when one exists.
     */
    private ArrayList<String>recentNumbers=new ArrayList<>();
    /**
     * One map per service row, each holding four decoded keys: two decoded strings, a drawable id
     * and an operator code. OperatorAdapter is built from this list.
     */
    private final ArrayList<HashMap<String,Object>>services=new ArrayList<>();

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(){
        Toolbar toolBar=findViewById(R.id.toolBar);
        toolBar.setNavigationOnClickListener(this::onBackClicked);
        // The subtitle is a decoded prefix followed by the upper-cased value of a stored
        // preference.
        toolBar.setSubtitle(StringDecoder.decode("").concat(LaunchActivity.prefs.getString(StringDecoder.decode(""), "").toUpperCase()));
        ImageView inboxIcon=findViewById(R.id.toolbarInboxIcon);
        ImageView pickerIcon=findViewById(R.id.selectNumberFromContactsIcon);
        mobileNumberInput=findViewById(R.id.mobile_number);
        mobileNumberWarning=findViewById(R.id.mobile_number_warning);
        operatorSpinner=findViewById(R.id.operatorSpinner);
        moneyAmountInput=findViewById(R.id.money_amount);
        allowSmsButton=findViewById(R.id.allow_sms_permission);
        confirmButton=findViewById(R.id.confirm_button);
        // Private preference file that holds only the recent-number list.
        preferences=getSharedPreferences(StringDecoder.decode(""),MODE_PRIVATE);


        inboxIcon.setOnClickListener(this::onInboxClicked);
        mobileNumberInput.setOnFocusChangeListener(this::onMobileFocusChanged);
        moneyAmountInput.setOnFocusChangeListener(this::onAmountFocusChanged);
        pickerIcon.setOnClickListener(this::onContactPickerClicked);

        mobileNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A number counts as valid only if it is longer than 10 characters and starts with
                // a decoded prefix, so 11 characters with the prefix pass and 10 do not. Any other
                // text clears mobileNumber, so an earlier valid number cannot be sent after the
                // user edits it.
                if(mobileNumberInput.getText().toString().length()>10&&mobileNumberInput.getText().toString().startsWith(StringDecoder.decode(""))){
                    mobileNumberWarning.setVisibility(View.INVISIBLE);
                    mobileNumber=mobileNumberInput.getText().toString();
                }
                else{
                    mobileNumberWarning.setVisibility(View.VISIBLE);
                    mobileNumber="";
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the code that OperatorAdapter gives for the chosen row; checkAndSubmit
                // also relies on the row's position.
                operator=((OperatorAdapter)operatorSpinner.getAdapter()).getCode(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        moneyAmountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field hides the cursor and clears amount. There is no numeric check
                // here, so any non-empty text becomes the amount.
                if (moneyAmountInput.getText().toString().equals("")) {
                    moneyAmountInput.setCursorVisible(false);
                    amount="";
                }
                else {
                    moneyAmountInput.setCursorVisible(true);
                    amount=moneyAmountInput.getText().toString();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        allowSmsButton.setOnClickListener(this::onAllowSmsClicked);
        // A touch listener is used instead of a click listener so that the length of the hold can
        // be measured from press to release.
        confirmButton.setOnTouchListener(this::onConfirmTouch);
    }
    private void setupAds(Activity activity){
        IronSourceBannerLayout banner=IronSource.createBanner(activity, ISBannerSize.BANNER);
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout bannerContainer=findViewById(R.id.bannerContainer);
        // Inserting at index 0 places the banner first among the container's children.
        bannerContainer.addView(banner, 0, params);
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                // The banner becomes visible only after an ad has loaded.
                banner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
                // The log tag is a decoded prefix followed by the IronSource error code.
                Log.d(StringDecoder.decode("").concat(String.valueOf(ironSourceError.getErrorCode())), ironSourceError.getErrorMessage());
            }

            @Override
            public void onBannerAdClicked() {}
            @Override
            public void onBannerAdScreenPresented() {}
            @Override
            public void onBannerAdScreenDismissed() {}
            @Override
            public void onBannerAdLeftApplication() {}
        });
        IronSource.loadBanner(banner);
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
                // Each interstitial is shown as soon as it is ready. Because loadInterstitial runs
                // here and after each completed hold, every load that succeeds ends in an ad being
                // shown.
                IronSource.showInterstitial();
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError error) {
                Log.d(StringDecoder.decode("").concat(String.valueOf(error.getErrorCode())), error.getErrorMessage());
            }

            @Override
            public void onInterstitialAdOpened() {}

            @Override
            public void onInterstitialAdClosed() {}

            @Override
            public void onInterstitialAdShowSucceeded() {}

            @Override
            public void onInterstitialAdShowFailed(IronSourceError error) {}

            @Override
            public void onInterstitialAdClicked() {}
        });
        IronSource.loadInterstitial();
    }
    private void loadServices(){
        HashMap<String,Object>data=new HashMap<>();
        // Each put uses a decoded key; the same keys are repeated for all three rows.
        data.put(StringDecoder.decode(""),StringDecoder.decode(""));
        data.put(StringDecoder.decode(""),R.drawable.service_bkash);
        data.put(StringDecoder.decode(""),StringDecoder.decode(""));
        data.put(StringDecoder.decode(""),OperatorCodes.BKASH.getCode());
        services.add(data);

        data=new HashMap<>();
        data.put(StringDecoder.decode(""),StringDecoder.decode(""));
        data.put(StringDecoder.decode(""),R.drawable.service_nagad);
        data.put(StringDecoder.decode(""),StringDecoder.decode(""));
        data.put(StringDecoder.decode(""),OperatorCodes.NAGAD.getCode());
        services.add(data);

        data=new HashMap<>();
        data.put(StringDecoder.decode(""),StringDecoder.decode(""));
        data.put(StringDecoder.decode(""),R.drawable.service_rocket);
        data.put(StringDecoder.decode(""),StringDecoder.decode(""));
        data.put(StringDecoder.decode(""),OperatorCodes.ROCKET.getCode());
        services.add(data);

        // The rows are added in the order BKASH, NAGAD, ROCKET, so positions 0, 1 and 2 in the
        // switch in checkAndSubmit refer to them in that order.
        operatorSpinner.setAdapter(new OperatorAdapter(this,services));
        // The stored JSON is parsed only when it is non-empty; otherwise the list stays empty.
        if(!preferences.getString(StringDecoder.decode(""),"").equals("")){
            recentNumbers = new com.google.gson.Gson().fromJson(preferences.getString(StringDecoder.decode(""),""),new com.google.gson.reflect.TypeToken<ArrayList<String>>(){}.getType());
        }
        mobileNumberInput.setAdapter(new ArrayAdapter<>(getBaseContext(),android.R.layout.simple_spinner_dropdown_item,recentNumbers));
    }
    private void resetForm(){
        // Runs on the UI thread after a successful send. The number is saved before the fields are
        // cleared, because clearing fires the watchers, which empty mobileNumber and amount.
        addRecentNumber(mobileNumberInput.getText().toString());
        mobileNumberInput.setText("");
        moneyAmountInput.setText("");
        UiUtils.showRequestResultOnUi(this,true);
    }

    private void onBackClicked(View view){
        this.onBackPressed();
    }
    private void onInboxClicked(View view){
        startActivity(new Intent(this, InboxActivity.class));
    }
    private void onMobileFocusChanged(View view,boolean hasFocus){
        // Puts the cursor at the end of the existing text when the field gains focus.
        if(hasFocus){mobileNumberInput.setSelection(mobileNumberInput.getText().toString().length());}
    }
    private void onAmountFocusChanged(View view,boolean hasFocus){
        if(hasFocus){moneyAmountInput.setSelection(moneyAmountInput.getText().toString().length());}
    }
    private void onContactPickerClicked(View view){
        // The picker fragment receives the number input view itself.
        new ContactsFragment(mobileNumberInput).show(getSupportFragmentManager(),"");
    }
    private void onAllowSmsClicked(View view){
        // Asks for three decoded permission names with request code 0. onStart decides which of
        // the two buttons is shown.
        UiUtils.requestPermissions(this,new String[]{StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode("")},0);
    }
    private boolean onConfirmTouch(View view, MotionEvent motionEvent) {
        // Each new press resets progress and starts a fresh repeating hold task.
        if(motionEvent.getAction()==MotionEvent.ACTION_DOWN) {
            progress=0;
            confirmButton.setProgress(0);
            holdTask=new TimerTask() {
                private void setFull(){
                    confirmButton.setProgress(100);
                    IronSource.loadInterstitial();
                }
                private void showFailure(){
                    confirmButton.setProgress(-1);
                }
                private void finishCheck(ProgressDialog dialog){
                    // Runs on a background thread. checkAndSubmit decides whether the button shows
                    // full (100) or the error state (-1), and the dialog is dismissed afterwards
                    // on the UI thread.
                    runOnUiThread(checkAndSubmit()?this::setFull:this::showFailure);
                    runOnUiThread(dialog::dismiss);
                }
                private void tick() {
                    // At +1.2 every 20 ms, progress passes 96 after roughly 80 ticks, about 1.6
                    // seconds of holding.
                    if (progress > 96D) {
                        // When the mode equals a decoded value, the button only fills and loads an
                        // ad, and nothing is checked or sent. Any other mode opens a blocking
                        // dialog and runs the check and send off the UI thread.
                        if(LaunchActivity.prefs.getString(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))){
                            confirmButton.setProgress(100);
                            IronSource.loadInterstitial();
                        }
                        else{
                            ProgressDialog dialog=new ProgressDialog();
                            // Being non-cancelable keeps the dialog on screen until finishCheck
                            // dismisses it.
                            dialog.setCancelable(false);
                            dialog.show(getSupportFragmentManager(),null);
                            new Thread(()->finishCheck(dialog)).start();
                        }
                        // Cancelling stops further ticks so that the send starts only once per
                        // hold.
                        holdTask.cancel();
                        progress=0D;
                    }
                    else {
                        progress+=1.2D;
                        confirmButton.setProgress((int)progress);
                    }
                }

                @Override
                public void run() {
                    // TimerTask.run executes on the timer thread, so each view change is posted to
                    // the UI thread.
                    runOnUiThread(this::tick);
                }
            };
            // Starts at once and then repeats every 20 ms at a fixed rate.
            timer.scheduleAtFixedRate(holdTask,0,20L);
        }
        else if(motionEvent.getAction()==MotionEvent.ACTION_UP||motionEvent.getAction()==MotionEvent.ACTION_CANCEL){
            // Cancelling has no effect if the hold already finished. The release task then sets
            // progress back to 0 whether or not the hold completed.
            holdTask.cancel();
            releaseTask=new TimerTask() {
                private void reset(){
                    confirmButton.setProgress(0);
                    progress=0D;
                }
                @Override
                public void run() {
                    runOnUiThread(this::reset);
                }
            };
            // Runs once, 20 ms after release.
            timer.schedule(releaseTask,20);
        }
        // Returning true consumes every touch event, so the button's own touch handling does not
        // run.
        return true;
    }
    private void saveRecentNumbers(){
        // Writes the whole list as JSON under a decoded key; apply saves it in the background.
        preferences.edit().putString(StringDecoder.decode(""),new com.google.gson.Gson().toJson(recentNumbers)).apply();
    }

    public boolean checkAndSubmit() {
        if(!mobileNumber.isEmpty() && !amount.isEmpty() && !operator.isEmpty()){
            // Per-operator gate: for each of positions 0 to 2, a stored preference that equals a
            // decoded value blocks the send.
            switch(operatorSpinner.getSelectedItemPosition()){
                case 0:
                    if(LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))){
                        return false;
                    }
                    break;
                case 1:
                    if(LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))){
                        return false;
                    }
                    break;
                case 2:
                    if(LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))){
                        return false;
                    }
            }
            // The request has the form operator code, separator, number, separator, amount, with
            // both separators decoded.
            String request=operator.concat(StringDecoder.decode("")).concat(mobileNumber).concat(StringDecoder.decode("")).concat(amount);
            // Because && binds tighter than ||, each send call runs only when its own mode test
            // passes. If the first mode matches but submitRequest returns false, the SMS branch is
            // still tested.
            if(LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))&&LaunchActivity.submitRequest(request,null)
                    ||LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))&&LaunchActivity.sendSmsMessage(this,request)){
                // Posted to the UI thread because this method runs on the background thread
                // started by the hold task.
                this.runOnUiThread(this::resetForm);
                return true;
            }
            else{
                UiUtils.showRequestResultOnUi(this,false);
                return false;
            }
        }
        else {return false;}
    }
    /**
     * Duplicates are neither added again nor moved to the front; a new number goes to index 0.
     */
    public void addRecentNumber(String number){
        if(!recentNumbers.contains(number)){recentNumbers.add(0,number);}
        // Removes at most one entry from the end; since each call adds at most one, a list that
        // starts at 100 or fewer entries stays within the limit.
        if(recentNumbers.size()>100){recentNumbers.remove(recentNumbers.size()-1);}
        // The adapter is rebuilt so that the dropdown shows the updated list.
        mobileNumberInput.setAdapter(new ArrayAdapter<>(getBaseContext(),android.R.layout.simple_list_item_1,recentNumbers));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Load Theme
        AppPreferences.setTheme(this, AppPreferences.getTheme(this));
        // Theme, night mode and locale are applied before super.onCreate and setContentView so
        // that the inflated layout uses them.
        AppPreferences.setNightMode(this, AppPreferences.getNightMode(this));
        AppPreferences.setLocale(this, AppPreferences.getLocale(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_banking);
        // Metadata is set before IronSource.init so that the SDK has it when it starts.
        IronSource.setMetaData(StringDecoder.decode(""),StringDecoder.decode(""));
        IronSource.init(this, getString(R.string.ironSourceAppId));
        // initViews must run first, because loadServices uses the spinner, the preferences and the
        // number input, and setupAds needs the inflated banner container.
        initViews();
        loadServices();
        setupAds(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // IronSource is told about every pause and resume of this activity.
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any full or error state left from an earlier hold when the screen returns.
        confirmButton.setProgress(0);
        // The confirm button is shown when the mode equals a decoded value and a decoded
        // permission is granted, or when the mode is anything else. Otherwise only the permission
        // button is shown.
        if((LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))&& UiUtils.hasPermission(this,StringDecoder.decode("")))
                ||!LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))){
            confirmButton.setVisibility(View.VISIBLE);
            allowSmsButton.setVisibility(View.GONE);
        }else{
            confirmButton.setVisibility(View.GONE);
            allowSmsButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Recent numbers are saved each time the activity stops, not after each send.
        saveRecentNumbers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread and drops any hold or release task that is still pending.
        timer.cancel();
    }
}
