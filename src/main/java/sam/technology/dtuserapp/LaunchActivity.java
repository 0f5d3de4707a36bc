/*
 * Runs the app's home screen: it binds the header, bottom navigation and menu grid, restores the
 * user's phone number and profile from shared preferences, and fills banners, the notice dialog
 * and a settings-driven button. Remote configuration is fetched on a worker thread and written
 * into three preference files, after which the affected views are refreshed on the UI thread; a
 * failed fetch is rescheduled with a delay that grows by one second each time. A Socket.IO client
 * listens for per-user, project-wide and session events, and the session-start event triggers the
 * transaction fetch, a configuration refresh and the offer and settings loads. Balance is
 * requested either over HTTP or by SMS, and a pending request ends when a reply arrives, the SMS
 * receiver matches one, or a 15-second timer fires. Most state lives in static fields shared with
 * other screens, so prefs must be assigned in onCreate before any static helper that reads it is
 * called.
 */
package sam.technology.dtuserapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import app.dialogs.BalanceTransferDialog;
import app.dialogs.StringDecoder;
import app.dialogs.TransactionsDialogFragment;
import app.dialogs.UiUtils;
import app.dialogs.UserListDialog;
import app.dialogs.VideosDialog;
import app.dialogs.WebPageDialog;
import app.dialogs.OfferDialogFragment;
import app.dialogs.RegistrationDialog;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;
import dev.failsafe.FailsafeExecutor;
import dev.failsafe.okhttp.FailsafeCall;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.load.engine.GlideException;

import sliderview.HelpListView;

import slides.DefaultHelpItem;
import slides.HelpItem;

import options.ImageOptions;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import androidx.core.app.NotificationCompat;

/**
 * The lint suppressions cover the SimpleDateFormat built in formatTimestamp and the notice layout,
 * which showNoticeDialog inflates with a null parent because its view is handed to an AlertDialog.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class LaunchActivity extends AppCompatActivity {
    // Assigned in onCreate; static helpers such as sendSmsMessage, loadProfileImage and
    // submitRequest read it, so they throw a NullPointerException if called before any
    // LaunchActivity has been created.
    public static SharedPreferences prefs;
    // Only its emptiness is checked here: while the map is empty, menu entries that require login
    // show a toast instead of opening.
    public static HashMap<String, Object> sessionData = new HashMap<>();
    // Replaced as a whole by loadHistory and saveHistoryEntry from the JSON list kept in
    // historyPrefs; the only in-place change is the append in saveHistoryEntry.
    public static ArrayList<HashMap<String, Object>> historyItems = new ArrayList<>();
    // Filled by fetchOffers from a remote JSON list; while it is empty the videos button shows a
    // toast instead of opening VideosDialog.
    public static ArrayList<HashMap<String, Object>> offerItems = new ArrayList<>();
    // Used by logEvent: each IOException triggers another attempt after 6 seconds, up to 10
    // retries, so a call that keeps failing makes 11 attempts and waits about 60 seconds in total
    // before giving up.
    public static final RetryPolicy<Response> retryPolicy = RetryPolicy.<Response>builder()
            .handle(IOException.class)
            .withDelay(Duration.ofSeconds(6))
            .withMaxRetries(10)
            .build();
    // Shared client with 10-second connect and read timeouts and a 30-second write timeout; in
    // this file only logEvent uses it, while the other requests build fresh clients with OkHttp's
    // default timeouts.
    public static OkHttpClient httpClient =
            new OkHttpClient.Builder().connectTimeout(
                    10, TimeUnit.SECONDS
            ).readTimeout(10, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
    // Replaced by fetchSettings from remote JSON; updateDynamicButton reads it, and onCreate
    // checks its keys to decide whether to reload it, so a map left over from an earlier activity
    // instance can be reused.
    public static HashMap<String, Object> settingsMap = new HashMap<>();
    // realtimeActive is set true by the socket's session-start event and false by its end event,
    // and submitRequest refuses to send while it is false; loggedIn starts false and is not
    // assigned in this file.
    public static boolean loggedIn, realtimeActive = false;
    // Read from prefs in onCreate and cleared there when a preference matches; while it is empty
    // there is no per-user socket channel, no balance request and no transaction fetch.
    public static String userPhone = "";
    // One socket shared by all instances: initPushClient replaces it on each onCreate, and
    // ensureRealtimeConnected acts on whichever socket was created last.
    private static Socket pushClient;
    // Registered in setupMenu only when a preference matches; onDestroy unregisters it inside a
    // try because unregistering a receiver that was never registered throws
    // IllegalArgumentException.
    private final BroadcastReceiver smsReceiver = new SmsReceiver();
    // Each entry maps decoded keys to a label, a drawable id, a class name and optional flag keys;
    // setupMenu appends to it and the MenuAdapter holds this same list.
    private final ArrayList<HashMap<String, Object>> menuItems = new ArrayList<>();
    private SharedPreferences historyPrefs;
    private TextView userNameView;
    private CircleImageView profileImageView;
    private TextView userLevelView;
    private TextView marqueeView;
    private TextView balanceView;
    private CardView bannerCard;
    private GridView buttonsGrid;

    public LaunchActivity() {
    }

    // Runs fetchRemoteConfig on a new thread because it sleeps and performs blocking network
    // calls; note the argument order changes, so delay becomes the sleep in milliseconds and
    // singleExec decides whether a failure toast is shown.
    public static void fetchConfigAsync(Activity callerActivity, boolean singleExec, int delay) {
        new Thread(() -> fetchRemoteConfig(callerActivity, delay, singleExec)).start();
    }

    // Creates the socket from the server URL, registers the four event listeners and then
    // connects; listeners run on the socket's own thread, so anything touching views has to be
    // posted to the UI thread. A bad URL or other setup error is printed and shown as a toast,
    // leaving pushClient as it was.
    private void initPushClient() {
        try {
            pushClient = IO.socket(SamApplication.getServerUrl());
            Emitter.Listener realTimeBalanceListener = data -> onRealtimeEvent((Object[]) data);
            // The per-user event name is a decoded prefix, the project id, a decoded middle part
            // and the phone number, so each user listens only on a channel ending in their own
            // number; with no phone the listener is not registered at all.
            if (!userPhone.isEmpty())
                pushClient.on(
                        StringDecoder.decode("") + getString(
                        sam.technology.mytcomuserapp.R.string.project_id
                ) + StringDecoder.decode("") + userPhone,
                        realTimeBalanceListener);
            Emitter.Listener refreshListener = data -> onRealtimeRefresh((Object[]) data);
            // Project-wide event shared by every user of this project; it only triggers a fresh
            // configuration fetch.
            pushClient.on(StringDecoder.decode("") + getString(sam.technology.mytcomuserapp.R.string.project_id) + StringDecoder.decode("") ,
                    refreshListener);
            // Session start and end events switch realtimeActive, and session start also runs the
            // initial loads in onRealtimeSessionStart.
            pushClient.on(StringDecoder.decode(""), data -> onRealtimeSessionStart((Object[]) data));
            pushClient.on(StringDecoder.decode(""), data -> onRealtimeSessionEnd((Object[]) data));
            // Connecting after all listeners are attached means no event arriving right after the
            // connection is missed.
            pushClient.connect();
        } catch (Exception exception) {
            exception.printStackTrace();
            UiUtils.showToast(LaunchActivity.this, StringDecoder.decode("") + exception.getMessage());
        }
    }

    // A new SimpleDateFormat is built on each call because the class is not thread-safe and
    // saveHistoryEntry calls this from worker threads; the result uses the device's default time
    // zone.
    public static String formatTimestamp(long time) {
        DateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(""));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return dateFormat.format(calendar.getTime());
    }

    // Posts the fetched message as a notification unless it equals the last one stored in
    // preferences, so repeated fetches of the same text notify only once. The content is saved
    // before posting, which keeps a repeated call with the same text a no-op even if posting later
    // fails.
    private static void postBalanceNotification(Activity context, String content, SharedPreferences preferences) {
        if (preferences.getString(StringDecoder.decode(""), "").equals(content)) return;
        preferences.edit().putString(StringDecoder.decode(""), content).apply();
        Context appContext = context.getApplicationContext();
        // An anonymous subclass of NotificationCompat.Builder carries the channel id and manager
        // as fields and builds itself in h(), which is called immediately after construction.
        new NotificationCompat.Builder(
                appContext,
                StringDecoder.decode(""))  {
            // Instance initializers run during construction, so both fields are set before h()
            // reads them.
            final String CHANNEL_ID = StringDecoder.decode("");
            final NotificationManager notificationManager = (NotificationManager)
                    appContext.getSystemService(StringDecoder.decode(""));

            public void h()  {
                // Notification channels exist only from Android O; creating a channel whose id
                // already exists does not reset settings the user changed for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                            StringDecoder.decode(""),NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                setContentText(content);
                setStyle(new NotificationCompat.BigTextStyle().bigText(content));
                setSmallIcon(sam.technology.mytcomuserapp.R.drawable.ic_chat_black);
                setPriority(NotificationCompat.PRIORITY_DEFAULT);
                // The fixed id 420 makes each new message replace the previous notification
                // instead of adding another.
                notificationManager.notify(420, build());
            }
        }.h();
    }

    // Must run after setContentView and before setupMenu, which writes into the views and grid
    // found here.
    @SuppressLint("CutPasteId")
    private void bindViews() { 
        // The banner card stays empty until loadBanners adds a carousel to it.
        bannerCard = findViewById(sam.technology.mytcomuserapp.R.id.slidingBannerLinear);
        ((LinearLayout) ((LinearLayout) findViewById(sam.technology.mytcomuserapp.R.id.bottomNavView)).
                findViewById(sam.technology.mytcomuserapp.R.id.inboxNavButton)).
                setOnClickListener(this::onInboxClick);
        ((LinearLayout) ((LinearLayout) findViewById(sam.technology.mytcomuserapp.R.id.bottomNavView)).
                findViewById(sam.technology.mytcomuserapp.R.id.settingsNavButton)).
                setOnClickListener(this::onSettingsClick);
        ((LinearLayout) ((LinearLayout) findViewById(sam.technology.mytcomuserapp.R.id.bottomNavView)).
                findViewById(sam.technology.mytcomuserapp.R.id.historyNavButton)).
                setOnClickListener(this::onHistoryClick);
        profileImageView = findViewById(sam.technology.mytcomuserapp.R.id.profilePicture);
        userLevelView = findViewById(sam.technology.mytcomuserapp.R.id.userLevel);
        userNameView = findViewById(sam.technology.mytcomuserapp.R.id.userName);
        balanceView = findViewById(sam.technology.mytcomuserapp.R.id.balanceButton);
        marqueeView = findViewById(sam.technology.mytcomuserapp.R.id.levelNoticeMarquee);
        buttonsGrid = findViewById(sam.technology.mytcomuserapp.R.id.buttonsGrid);
        // The help, videos and about buttons reuse one included layout with name and icon
        // children, so each is labelled and given its icon here rather than in XML.
        LinearLayout helpViews = findViewById(sam.technology.mytcomuserapp.R.id.helpLineButton);
        ((TextView) helpViews.findViewById(sam.technology.mytcomuserapp.R.id.name)).
                setText(sam.technology.mytcomuserapp.R.string.help_line_label);
        ((ImageView) helpViews.findViewById(sam.technology.mytcomuserapp.R.id.icon)).
                setImageResource(sam.technology.mytcomuserapp.R.drawable.ic_customer_service);
        helpViews.setOnClickListener(this::onHelpClick);
        LinearLayout videosViews = findViewById(sam.technology.mytcomuserapp.R.id.videosButton);
        ((TextView) videosViews.findViewById(sam.technology.mytcomuserapp.R.id.name)).
                setText(sam.technology.mytcomuserapp.R.string.videos);
        ((ImageView) videosViews.findViewById(sam.technology.mytcomuserapp.R.id.icon)).
                setImageResource(sam.technology.mytcomuserapp.R.drawable.ic_video);
        videosViews.setOnClickListener(this::onVideosClick);
        LinearLayout aboutViews = findViewById(sam.technology.mytcomuserapp.R.id.aboutUsButton);
        ((TextView) aboutViews.findViewById(sam.technology.mytcomuserapp.R.id.name)).
                setText(sam.technology.mytcomuserapp.R.string.about_us);
        ((ImageView) aboutViews.findViewById(sam.technology.mytcomuserapp.R.id.icon)).
                setImageResource(sam.technology.mytcomuserapp.R.drawable.ic_contact_us);
        aboutViews.setOnClickListener(this::onAboutClick);
        findViewById(sam.technology.mytcomuserapp.R.id.addBalanceButton).
                setOnClickListener(this::onAddBalanceClick);
        // registerForActivityResult has to be called before the activity reaches STARTED;
        // bindViews runs from onCreate, which meets that rule, and moving it later would throw
        // IllegalStateException.
        final ActivityResultLauncher<Intent> getContent = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),this::onImagePicked
        );
        profileImageView.setOnClickListener(clickedView -> onProfilePictureClick(getContent,clickedView));
        balanceView.setOnClickListener(this::onBalanceClick);
        // A marquee TextView only scrolls while selected, so this starts the scrolling without
        // needing focus.
        marqueeView.setSelected(true);
        marqueeView.setOnClickListener(this::onMarqueeClick);
        buttonsGrid.setOnItemClickListener((adapterView, view, i, l) -> {
            onMenuItemClick(adapterView, view, i, l);
        });
    }

    @SuppressLint("")
    private void setupMenu() { 
		// When a required preference is empty, or two other preferences both hold particular
		// decoded values, a toast is shown and finishAffinity closes every activity of this task.
		if (prefs.getString(StringDecoder.decode(""), "").
				equals("") || (prefs.getString(StringDecoder.decode(""), "").
				equals(StringDecoder.decode("")) && prefs.getString(StringDecoder.decode(""), "").
				equals(StringDecoder.decode("")))) {
			UiUtils.showToast(getApplicationContext(), StringDecoder.decode(
					""));
			finishAffinity();
        }
    	HashMap<String, Object> meMap = new HashMap<>();
    	meMap.put(StringDecoder.decode(""),
                getString(sam.technology.mytcomuserapp.R.string.recharge));
    	meMap.put(StringDecoder.decode(""),
                sam.technology.mytcomuserapp.R.drawable.ic_mobile_recharge);
    	meMap.put(StringDecoder.decode(""),
                MobileRechargeActivity.class.getName());
    	menuItems.add(meMap);
    	HashMap<String, Object> mbMap = new HashMap<>();
    	mbMap.put(StringDecoder.decode(""),
                getString(sam.technology.mytcomuserapp.R.string.mbanking));
    	mbMap.put(StringDecoder.decode(""),
                sam.technology.mytcomuserapp.R.drawable.ic_mobile_bank_transfer);
    	mbMap.put(StringDecoder.decode(""),
                MobileBankingActivity.class.getName());
    	menuItems.add(mbMap);
    	HashMap<String, Object> bpMap = new HashMap<>();
    	bpMap.put(StringDecoder.decode(""),
                getString(sam.technology.mytcomuserapp.R.string.bill_pay));
    	bpMap.put(StringDecoder.decode(""),
                sam.technology.mytcomuserapp.R.drawable.ic_electricity_bill_paid);
    	bpMap.put(StringDecoder.decode(""),
                BillPayActivity.class.getName());
    	menuItems.add(bpMap);
    	HashMap<String, Object> offerMap = new HashMap<>();
    	offerMap.put(StringDecoder.decode(""),
                getString(sam.technology.mytcomuserapp.R.string.offers));
    	offerMap.put(StringDecoder.decode(""),
                sam.technology.mytcomuserapp.R.drawable.ic_sale);
    	offerMap.put(StringDecoder.decode(""),
                OfferDialogFragment.class.getName());
    	// The two flags are keys whose presence, not value, is tested by
    	// MenuAdapter.isFragmentItem and requiresLogin; true only fills the slot. Entries without
    	// them open as activities and need no login.
    	offerMap.put(StringDecoder.decode(""),true);
    	offerMap.put(StringDecoder.decode(""),true);
    	menuItems.add(offerMap);
    	HashMap<String, Object> registerMap = new HashMap<>();
    	registerMap.put(StringDecoder.decode(""),
                getString(sam.technology.mytcomuserapp.R.string.register));
    	registerMap.put(StringDecoder.decode(""),
                sam.technology.mytcomuserapp.R.drawable.ic_new_registration);
    	registerMap.put(StringDecoder.decode(""),
                RegistrationDialog.class.getName());
    	registerMap.put(StringDecoder.decode(""),true);
    	registerMap.put(StringDecoder.decode(""),true);
    	menuItems.add(registerMap);
    	HashMap<String, Object> transferMap = new HashMap<>();
    	transferMap.put(StringDecoder.decode(""),
                getString(sam.technology.mytcomuserapp.R.string.transfer));
    	transferMap.put(StringDecoder.decode(""),
                sam.technology.mytcomuserapp.R.drawable.ic_mobile_money_transfer);
    	transferMap.put(StringDecoder.decode(""),
                BalanceTransferDialog.class.getName());
    	transferMap.put(StringDecoder.decode(""),true);
    	transferMap.put(StringDecoder.decode(""),true);
    	menuItems.add(transferMap);
    	HashMap<String, Object> statementsMap = new HashMap<>();
    	statementsMap.put(StringDecoder.decode(""),
                getString(sam.technology.mytcomuserapp.R.string.statements));
    	statementsMap.put(StringDecoder.decode(""),
                sam.technology.mytcomuserapp.R.drawable.ic_financial_statement);
    	statementsMap.put(StringDecoder.decode(""),
                TransactionsDialogFragment.class.getName());
    	// This extra key is checked with containsKey in onMenuItemClick, which then adds a boolean
    	// argument to TransactionsDialogFragment that the history button does not pass.
    	statementsMap.put(StringDecoder.decode(""),
                true);
    	statementsMap.put(StringDecoder.decode(""),true);
    	statementsMap.put(StringDecoder.decode(""),true);
    	menuItems.add(statementsMap);
        HashMap<String, Object> usersMap = new HashMap<>();
        usersMap.put(
                StringDecoder.decode(""),
                getString(sam.technology.mytcomuserapp.R.string.users_list)
        );
        usersMap.put(
                StringDecoder.decode(""),
                sam.technology.mytcomuserapp.R.drawable.ic_downlink_hierarchy
        );
        usersMap.put(
                StringDecoder.decode(""),
                UserListDialog.class.getName()
        );
        usersMap.put(
                StringDecoder.decode(""),
                true
        );
        usersMap.put(
                StringDecoder.decode(""),
                true
        );
        menuItems.add(usersMap);
    	// The adapter keeps a reference to menuItems, not a copy, so later changes to the list
    	// show up after the adapter is notified.
    	MenuAdapter adapter = new MenuAdapter(menuItems);
    	buttonsGrid.setAdapter(adapter);
    	// Balance SMS replies are intercepted only in the mode this preference selects; in other
    	// modes no receiver is registered.
    	if (prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))) {
    		IntentFilter intentFilter = new IntentFilter();
    		intentFilter.addAction(StringDecoder.decode(""));
    		registerReceiver(smsReceiver, intentFilter);
    	}
    	// In one display mode the app name is shown and the marquee text is taken from HTML with
    	// newlines replaced by two spaces, keeping it on one scrolling line; otherwise the stored
    	// user name, falling back to the app name, and the stored marquee text are shown as is.
    	if (prefs.getString(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
    		userNameView.setText(getString(com.ironsource.sdk.mediation.R.string.app_name));
    		marqueeView.setText(Html.fromHtml(prefs.getString(StringDecoder.decode(""), "")).
    				toString().replace("\n", "  "));
        } else {
    		userNameView.setText(
    				prefs.getString(
                            StringDecoder.decode(""), getString(com.ironsource.sdk.mediation.R.string.app_name)
                    )
    		);
    		marqueeView.setText(
    		        prefs.getString(StringDecoder.decode(""),"")
            );
        }
    	// The level label is picked from the stored login tag, one of six decoded values; an
    	// unknown tag hides the label when a phone is known and shows a default text otherwise.
    	if (prefs.getString(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
        	userLevelView.setText(StringDecoder.decode(""));
    	} else {
    		String loginTag = prefs.getString(StringDecoder.decode(""), "");
            if (loginTag.equals(StringDecoder.decode(""))) {
                userLevelView.setText(StringDecoder.decode(""));
            } else if (loginTag.equals(StringDecoder.decode(""))) {
                userLevelView.setText(StringDecoder.decode(""));
            } else if (loginTag.equals(StringDecoder.decode(""))) {
                userLevelView.setText(StringDecoder.decode(""));
            } else if (loginTag.equals(StringDecoder.decode(""))) {
                userLevelView.setText(StringDecoder.decode(""));
            } else if (loginTag.equals(StringDecoder.decode(""))) {
                userLevelView.setText(StringDecoder.decode(""));
            } else if (loginTag.equals(StringDecoder.decode(""))) {
                userLevelView.setText(StringDecoder.decode(""));
            } else {
                if (!userPhone.isEmpty()) userLevelView.setVisibility(View.GONE);
                else userLevelView.setText(StringDecoder.decode(""));
            }
    	}
    	// History JSON is parsed off the UI thread because it can be large.
    	new Thread(this::loadHistory).start();
    }

    // Callers must be on the UI thread and pass a LaunchActivity, since the activity is cast
    // without a check; fetchRemoteConfig checks instanceof before posting this.
    private static void updateMarquee(Activity appActivity, SharedPreferences preferences){
        ((LaunchActivity) appActivity).marqueeView.setText(
                preferences.getString(StringDecoder.decode(""),"")
        );
    }

    // Sleeps retryPeriod milliseconds, then makes two blocking GETs under the configured database
    // URL; both must succeed or the call fails. The first JSON object fills groups of preferences
    // across three files and may refresh the notice, marquee and banners; the second fills boolean
    // flags and may post a notification. Any exception reaching the outer catch schedules another
    // run with one more second of delay, so calls starting at 0 wait 0, 1000, 2000 ms and so on
    // with no limit on attempts.
    private static void fetchRemoteConfig(Activity appActivity, int retryPeriod, boolean exec) {
        try {
            SharedPreferences prefs = appActivity.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);
            SharedPreferences serversPrefs = appActivity.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);
            SharedPreferences voicesPrefs = appActivity.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);  
			Thread.sleep(retryPeriod);
            String configUrl = appActivity.getString(sam.technology.mytcomuserapp.R.string.firebase_database_url);
            String fetchUrl = configUrl + StringDecoder.decode("");
            String fetchUrl2 = configUrl + StringDecoder.decode("");
            Request.Builder fetchRequestBuilder = (new Request.Builder()).
            		url(fetchUrl).get();
            Request.Builder fetchRequestBuilder2 = (new Request.Builder()).
            		url(fetchUrl2).get();
            // Each request uses a new OkHttpClient with default timeouts rather than the shared
            // httpClient.
            Response fetchResponse = (new OkHttpClient()).newCall(fetchRequestBuilder.build()).execute();
            Response fetchBankingResponse = (new OkHttpClient()).newCall(fetchRequestBuilder2.build()).execute();
            // Both responses are closed on failure; on success their bodies are read with
            // string(), which closes them.
            if (!fetchResponse.isSuccessful() || !fetchBankingResponse.isSuccessful()) {
                fetchResponse.close();
                fetchBankingResponse.close();
                throw new IOException(StringDecoder.decode(""));
            }
            // A body that is not a JSON object throws JSONException, which ends in the outer catch
            // and a retry.
            JSONObject serversData = new JSONObject(Objects.requireNonNull(fetchResponse.body()).string());
            JSONObject voicesData = new JSONObject(Objects.requireNonNull(fetchBankingResponse.body()).string());
            // An empty object skips every server-side update but still lets the second response be
            // processed below.
            if (serversData.length() != 0) {
                try {
                    // Each group sits in its own try, so a missing key stops only the remaining
                    // puts of that group; getString throws JSONException for an absent key, and
                    // the keys written before it stay saved.
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString(
                        StringDecoder.decode(""),
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    prefsEditor.putString(
                        StringDecoder.decode(""),
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    // When the caller is the home screen and the stored value differs from the
                    // fetched one, the notice dialog is shown on the UI thread.
                    if (appActivity instanceof LaunchActivity && !prefs.getString(StringDecoder.decode(""),"").
                            equals(serversData.getString(StringDecoder.decode(""))))
                        appActivity.runOnUiThread(((LaunchActivity) appActivity)::showNoticeDialog);
                } catch (Exception ignored) {}
                try {
                    // Whichever of two source fields is present is stored under the same
                    // preference.
                    if (serversData.has(StringDecoder.decode("")))
                        prefs.edit().putString(
                            StringDecoder.decode(""),
                            serversData.getString(StringDecoder.decode(""))
                            ).
                            apply();
                    else
                        prefs.edit().putString(StringDecoder.decode(""),
                                serversData.getString(StringDecoder.decode(""))).
                                apply();
                    prefs.edit().putString(
                        StringDecoder.decode(""),
                        serversData.getString(StringDecoder.decode("")
                        )).
                        apply();
                } catch (Exception ignored) {}
                try {
                    SharedPreferences.Editor prefsEditor = serversPrefs.edit();
                    prefsEditor.putString(
                        StringDecoder.decode(""),
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    prefsEditor.putString(
                        StringDecoder.decode(""),
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    prefsEditor.putString(
                        StringDecoder.decode(""),
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    prefsEditor.putString(
                        StringDecoder.decode(""),
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    prefsEditor.putString(
                        StringDecoder.decode(""),
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    } catch (Exception ignored) {}
                try {
                    SharedPreferences.Editor prefsEditor = serversPrefs.edit();
                    prefsEditor.putString(
                        StringDecoder.decode(""), 
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    prefsEditor.putString(
                        StringDecoder.decode(""), 
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    prefsEditor.putString(
                        StringDecoder.decode(""), 
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    prefsEditor.putString(
                        StringDecoder.decode(""), 
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    prefsEditor.putString(
                        StringDecoder.decode(""), 
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                } catch (Exception ignored) {}
                // The JSON key is a decoded prefix concatenated with a stored preference value, so
                // each stored value selects its own field of the response.
                if (!prefs.getString(StringDecoder.decode(""),"").equals("")) {
                    try {
                        prefs.edit().putString(
                            StringDecoder.decode(""),
                            serversData.getString(StringDecoder.decode("").
                                    concat(prefs.getString(StringDecoder.decode(""),"")))
                        ).
                        apply();
                        // This return leaves the whole method, so the later server groups and all
                        // handling of the second response are skipped when the preference matches.
                        if (prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode("")))
                            return;
                        // The marquee is refreshed on the UI thread with the value just stored.
                        if (appActivity instanceof LaunchActivity)
                            appActivity.runOnUiThread(
                                    () -> updateMarquee(appActivity, prefs)
                            );
                    } catch (Exception ignored) {}
                }
                try {
                    SharedPreferences.Editor prefsEditor = voicesPrefs.edit();
                    prefsEditor.putString(
                        StringDecoder.decode(""), 
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    prefsEditor.putString(
                        StringDecoder.decode(""), 
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    prefsEditor.putString(
                        StringDecoder.decode(""), 
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    prefsEditor.putString(
                        StringDecoder.decode(""), 
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                } catch (Exception ignored) {}
                try {
                    SharedPreferences.Editor serversPrefsEditor = prefs.edit();
                    serversPrefsEditor.putString(
                        StringDecoder.decode(""),
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    serversPrefsEditor.putString(
                        StringDecoder.decode(""),
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    serversPrefsEditor.putString(
                        StringDecoder.decode(""),
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                } catch (Exception ignored) {}
                // Banners are reloaded only when the response carries the banner key; the optional
                // second key updates the link list stored alongside them.
                if (serversData.has(StringDecoder.decode(""))) {
                    SharedPreferences.Editor serversPrefsEditor = prefs.edit();
                    serversPrefsEditor.putString(
                        StringDecoder.decode(""),
                        serversData.getString(StringDecoder.decode(""))
                        ).
                        apply();
                    if (serversData.has(StringDecoder.decode("")))
                        serversPrefsEditor.putString(StringDecoder.decode(""),
                                serversData.getString(StringDecoder.decode(""))).
                                apply();
                    if (appActivity instanceof LaunchActivity)
                        appActivity.runOnUiThread(
                                ((LaunchActivity) appActivity)::loadBanners
                        );
                    }
            }
            // An empty second response leaves all flags as they were.
            if (voicesData.length() == 0)
                return;
            try {
                // Each call stores a lower-case boolean string for one key, or a decoded default
                // when the key is absent.
                saveBooleanPref(voicesData, StringDecoder.decode(""), prefs);
                saveBooleanPref(voicesData, StringDecoder.decode(""), prefs);
                saveBooleanPref(voicesData, StringDecoder.decode(""), prefs);
                saveBooleanPref(voicesData, StringDecoder.decode(""), prefs);
                saveBooleanPref(voicesData, StringDecoder.decode(""), prefs);
                saveBooleanPref(voicesData, StringDecoder.decode(""), prefs);
                saveBooleanPref(voicesData, StringDecoder.decode(""), prefs);
                saveBooleanPref(voicesData, StringDecoder.decode(""), prefs);
                saveBooleanPref(voicesData, StringDecoder.decode(""), prefs);
                // The notification is posted only when the caller is the home screen and the
                // message key exists, and postBalanceNotification drops it if it repeats the last
                // one.
                if (voicesData.has(StringDecoder.decode("")) && appActivity instanceof LaunchActivity)
                    LaunchActivity.postBalanceNotification(appActivity, voicesData.
                            getString(StringDecoder.decode("")), prefs
                    );
                prefs.edit().putString(StringDecoder.decode(""),
                        voicesData.getString(StringDecoder.decode(""))).
                        apply();
                prefs.edit().putString(StringDecoder.decode(""),
                        voicesData.getString(StringDecoder.decode(""))).
                        apply();
                prefs.edit().putString(StringDecoder.decode(""),
                        voicesData.getString(StringDecoder.decode(""))).
                        apply();
            } catch (Exception ignored) {}
        } catch (Exception exception) {
            exception.printStackTrace();
            if (exec)UiUtils.showToast(appActivity, StringDecoder.decode(""));
            fetchConfigAsync(appActivity, false, retryPeriod + 1000);
        }
    }

    private void onInboxClick(View inboxView) {
        startActivity(new Intent(LaunchActivity.this, InboxActivity.class));
    }

    private void onSettingsClick(View settingsView) {
        startActivity(new Intent(LaunchActivity.this, PreferencesActivity.class));
    }

    // Puts the image view into the parent of the dialog's message view, so the image appears under
    // the message; this runs from the show listener because the dialog's content views exist only
    // once it is shown. The dialog argument is unused.
    private static void attachDialogImage(AlertDialog realDialog, ImageView dialogImageView, DialogInterface dialog) {
        ((ViewGroup)
        		realDialog.findViewById(android.R.id.message).getParent()).
        		addView(dialogImageView);
    }

    // Shows a dialog titled with the user name and level; its buttons pick a new picture, cancel,
    // or clear the stored one. The image view is filled before the dialog is created and attached
    // when it is shown.
    private void onProfilePictureClick(ActivityResultLauncher<Intent> startActivityForResult, View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LaunchActivity.this);
        dialogBuilder.setTitle(
                userNameView.getText().toString()
        );
        dialogBuilder.setMessage(
                userLevelView.getText().toString()
        );
        ImageView dialogImageView = new ImageView(LaunchActivity.this);
        loadProfileImage(LaunchActivity.this, dialogImageView);
        dialogBuilder.setPositiveButton(StringDecoder.decode(""), (imageDialog, which) -> {
            onPickImageConfirmed(startActivityForResult, imageDialog, which);
        });
        dialogBuilder.setNegativeButton(StringDecoder.decode(""), null);  
        dialogBuilder.setNeutralButton(StringDecoder.decode(""), this::onClearProfile);
        AlertDialog realDialog = dialogBuilder.create();
        realDialog.setOnShowListener(
        		shownDialog -> LaunchActivity.attachDialogImage(
        		realDialog, dialogImageView, shownDialog)
        		);
        realDialog.show();
    }

    // Shows a decoded prefix followed by the exception's localized message.
    private void showError (Exception exception) {
        UiUtils.showToast(LaunchActivity.this,StringDecoder.decode("") +
				exception.getLocalizedMessage());
    }

    // Runs on a worker thread: the GET URL is the database URL, a decoded part, the phone number
    // and a decoded suffix, and a successful body gets a decoded suffix appended before display.
    // The view is updated only while it still shows the requesting text, so a reply arriving after
    // the 15-second reset does not overwrite the label.
    private void requestBalance() {
    	try {
			Request.Builder requestBuilder =  new Request.Builder().
					url(getString(sam.technology.mytcomuserapp.R.string.firebase_database_url) +
							StringDecoder.decode("") +
					userPhone +
					StringDecoder.decode("")).
					get();
			Response httpResponse = (new OkHttpClient()).newCall(requestBuilder.build()).execute();
			if (httpResponse.isSuccessful()) {
				String balance = Objects.requireNonNull(httpResponse.body()).string() +
						StringDecoder.decode("");
				runOnUiThread(() -> {
					if (balanceView.getText().
							toString().equals(getString(sam.technology.mytcomuserapp.R.string.requesting))) {
	                    balanceView.setText(balance);
	                    balanceView.clearAnimation();
					}
				});
			} else throw new IOException(StringDecoder.decode(""));
		} catch (Exception exception) {
    		exception.printStackTrace();
    		runOnUiThread(
    				() -> showError(exception)
			);
		}
	}

    // Starts a balance request only from the idle label, so taps during a pending request get the
    // too-fast warning. Depending on a mode preference the balance is fetched over HTTP or by
    // sending the query SMS, and in both cases a 15-second timer then resets the label.
    private void onBalanceClick(View balanceView) {
    	if (!this.balanceView.getText().
                toString().equals(getString(sam.technology.mytcomuserapp.R.string.tap_for_balance))) {
    		UiUtils.showToast(
    				getApplicationContext(), 
    				getString(sam.technology.mytcomuserapp.R.string.too_fast_warning)
    				);
    		return;
    	}
    	// Each guard shows its own toast and returns before the label or timer is touched.
    	if (prefs.getString(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
    		UiUtils.showToast(
    				getApplicationContext(), 
    				StringDecoder.decode("")
    				);
    		return;
    	}
    	if (userPhone.isEmpty()) {
    		UiUtils.showToast(
    				LaunchActivity.this,
    				StringDecoder.decode("")
    				);
    		return;
    	}
    	if (prefs.getString(StringDecoder.decode(""), "").equals(StringDecoder.decode("")))   {
    		this.balanceView.setText(sam.technology.mytcomuserapp.R.string.requesting);
    		blinkView(this.balanceView);
    		new Thread(this::requestBalance).start();
    	} else if (prefs.getString(StringDecoder.decode(""), "").equals(StringDecoder.decode("")))  {
    		// When SMS permission is missing, three permissions are requested with code 10 and the
    		// tap ends there; the balance is asked for on the next tap.
    		if (!UiUtils.hasPermission(
    				LaunchActivity.this,
    				StringDecoder.decode(""))
    				) {
    			ActivityCompat.requestPermissions(
    					LaunchActivity.this,
    					new String[]{
                                StringDecoder.decode(""),
                                StringDecoder.decode(""),
                                StringDecoder.decode("")
                        },
							10);
    			return;
    		}
    		this.balanceView.setText(sam.technology.mytcomuserapp.R.string.requesting);
    		blinkView(this.balanceView);
    		// The result of sendSmsMessage is not checked; if sending fails the label stays on
    		// requesting until the timer resets it.
    		sendSmsMessage(LaunchActivity.this, ServerConfig.balanceQuery.get());
    	}
    	// Timer runs its task on its own thread; the task cancels the timer so the thread ends,
    	// and posts the view changes to the UI thread.
    	Timer requestRestTimer = new Timer();
    	TimerTask requestRestTimerTask = new TimerTask() { 
            @Override
            public void run() {
            	requestRestTimer.cancel();
            	LaunchActivity.this.runOnUiThread(
                        () -> {
                            // A label still showing requesting after 15 seconds means no reply
                            // arrived, so the error toast is shown before the label goes back to
                            // idle.
                            if (LaunchActivity.this.balanceView.
                                    getText().toString().
                                    equals(getString(sam.technology.mytcomuserapp.R.string.requesting))) {
                                UiUtils.showToast(
                                LaunchActivity.this.getApplicationContext(),
                                getString(sam.technology.mytcomuserapp.R.string.balance_check_errr)
                                );
                            }
                            LaunchActivity.this.balanceView.
                                    setText(getString(sam.technology.mytcomuserapp.R.string.tap_for_balance));
                            LaunchActivity.this.balanceView.clearAnimation();
                        }
            			);
            }                 
        };
    	// 15000 ms is the longest a request stays pending before the label is reset.
    	requestRestTimer.schedule(requestRestTimerTask,15000);
    }
    
    // Toggles the marquee between one scrolling line and full text: at one line it expands and
    // removes the arrow, otherwise it collapses back to one line and shows the arrow.
    private void onMarqueeClick(View marqueeView){
        this.marqueeView.setCompoundDrawablesWithIntrinsicBounds(null,
                null, this.marqueeView.getLineCount() != 1 ?  ContextCompat.getDrawable(
                        this, sam.technology.mytcomuserapp.R.drawable.ic_round_navigate_next_24
                ) : null,
				null);
    	this.marqueeView.setSingleLine(this.marqueeView.getLineCount() != 1);
    }
    
    // Resolves the entry's class name by reflection, applies the login gate, then starts an
    // activity for plain entries or shows a dialog for fragment entries. An unknown class name
    // shows the ClassNotFoundException message as a toast.
    private void onMenuItemClick(AdapterView<?> parent, View view, int position, long id) {
    	MenuAdapter menuAdapter = (MenuAdapter) parent.getAdapter();
    	HashMap<String, Object> item = menuAdapter.getItem(position);
    	try {
			Class<?> targetClass =
                Class.forName(
                    Objects.requireNonNull(
                        item.get(StringDecoder.decode(""))
                    ).toString()
                );
			// Login-gated entries need the logged-in flag, a phone number and a non-empty session
			// map; any one missing shows a toast.
			if (menuAdapter.requiresLogin(position) && (!loggedIn ||
					userPhone.isEmpty() ||
					sessionData.isEmpty())) {
				UiUtils.showToast(
						LaunchActivity.this,
						StringDecoder.decode("")
						);
				return;
			}
			if (!menuAdapter.isFragmentItem(position)) {
				// SINGLE_TOP keeps a second copy of the target from being created when it is
				// already on top of the stack.
				startActivity(new Intent(
                        LaunchActivity.this, 
                        targetClass
                        ).
                        setFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        ));
			} else {
				DialogFragment viewFragment;
                Bundle fragmentArguments = new Bundle();
				// Each known dialog class gets its arguments, mostly the user's phone; an
				// unrecognised fragment class does nothing.
				if (TransactionsDialogFragment.class.equals(targetClass)) {
					viewFragment = new TransactionsDialogFragment();
					fragmentArguments.putString(
					        StringDecoder.decode(""),
                            userPhone
                    );
					if (item.containsKey(StringDecoder.decode("")))
						fragmentArguments.putBoolean(StringDecoder.decode(""), true);
				} else if (OfferDialogFragment.class.equals(targetClass)) {
					viewFragment = new OfferDialogFragment();
					fragmentArguments.putBoolean(
					        StringDecoder.decode(""),
                            true
                    );
				} else if (RegistrationDialog.class.equals(targetClass)) {
					viewFragment = new RegistrationDialog();
					fragmentArguments.putString(StringDecoder.decode(""), userPhone);
				} else if (BalanceTransferDialog.class.equals(targetClass)) {
					viewFragment = new BalanceTransferDialog();
					fragmentArguments.putString(StringDecoder.decode(""), userPhone);
				} else if (UserListDialog.class.equals(targetClass)) {
                    viewFragment = new UserListDialog();
                    fragmentArguments.putString(StringDecoder.decode(""), userPhone);
                } else return;
				viewFragment.setArguments(fragmentArguments);
                // The dialog is shown with an empty tag, so it cannot be looked up by tag later.
                viewFragment.show(getSupportFragmentManager(), "");
			}
		} catch (ClassNotFoundException exception) {
			UiUtils.showToast(
                    this,
                    exception.getMessage()
            );
		}
    }

    // Opens the transaction list for the current phone unless a preference matches, without the
    // extra flag the statements entry adds.
    private void onHistoryClick(View historyView) {
        if (prefs.getString(
                StringDecoder.decode(""),
                ""
        ).equals(StringDecoder.decode(""))) return;
        TransactionsDialogFragment transactionsFragment = new TransactionsDialogFragment();
        Bundle fragmentArguments = new Bundle();
		fragmentArguments.putString(
		        StringDecoder.decode(""),
                userPhone
        );
		transactionsFragment.setArguments(fragmentArguments);
		transactionsFragment.show(getSupportFragmentManager(), "");
    }

    private void onHelpClick(View helpView) {
        startActivity(new Intent(LaunchActivity.this, HelpActivity.class));
    }
    
    // Videos are offered only once fetchOffers has filled offerItems.
    private void onVideosClick(View videoView) {
    	if (offerItems.isEmpty()) 
            UiUtils.showToast(
                    LaunchActivity.this.getApplicationContext(),
                    StringDecoder.decode("")
            );
    	else
    		new VideosDialog().
                    show(getSupportFragmentManager(), "");
    }

    // Starts an activity for a decoded action and URI; if no installed app can handle them,
    // startActivity throws ActivityNotFoundException.
    private void onAboutClick(View aboutView) {
    	startActivity(new Intent(
    	        StringDecoder.decode(""),
				Uri.parse(StringDecoder.decode(""))
				));
    }

    private void onAddBalanceClick (View balanceView) {
    	new AddBalanceDialog().
                show(getSupportFragmentManager(), "");
    }

    // Ignores a cancelled pick or a result without data. The chosen content URI is resolved to a
    // file path and stored, and loadProfileImage reads that path back; if resolving throws, the
    // stored path is left unchanged and a toast is shown.
    private void onImagePicked(ActivityResult imageActivityResult) {
        if (imageActivityResult.getResultCode() != RESULT_OK) return;
        if (imageActivityResult.getData() == null)
            return;
        Intent data = imageActivityResult.getData();    
        try {
            prefs.edit().putString(
                            StringDecoder.decode(""),
                            UriPathResolver.getPath(getApplicationContext(), data.getData())
                    )
                    .apply();
            loadProfileImage(LaunchActivity.this, profileImageView);
        } catch (Exception fileChooseException) {
            UiUtils.showToast(
                    LaunchActivity.this.getApplicationContext(),
                    StringDecoder.decode("")
            );
        }
    }

    // Requests storage permission when it is missing, with request code 0, and launches the picker
    // whether or not permission was already granted.
    private void onPickImageConfirmed(ActivityResultLauncher<Intent> startActivityForResult, DialogInterface dialog, int which) {
        if (!UiUtils.hasPermission(
        		LaunchActivity.this,
        		StringDecoder.decode(""))
        		) {
            UiUtils.requestPermissions(
            		LaunchActivity.this, 
            		new String[]{StringDecoder.decode("")}, 
            		0
            		);
        }
        // The picker intent uses a decoded action, a decoded MIME type and one boolean extra.
        startActivityForResult.launch(new Intent(
                            StringDecoder.decode("")
                    ).setType(StringDecoder.decode("")).
                    putExtra(StringDecoder.decode(""), true)
            );
    }

    // An empty path makes loadProfileImage fall back to the default profile icon.
    private void onClearProfile(DialogInterface clearProfileDialog, int dialogId) {
        prefs.edit().putString(StringDecoder.decode(""), "").apply();
        loadProfileImage(LaunchActivity.this, profileImageView);
    }

    // Runs on a worker thread: returns when a preference matches or when no history is stored,
    // keeping the current list, and otherwise replaces historyItems with the stored JSON list.
    private void loadHistory() {
        if (prefs.getString(
                StringDecoder.decode(""),
                ""
        ).equals(StringDecoder.decode(""))) return;
        if (historyPrefs.getString(StringDecoder.decode(""),"").isEmpty())
            return;
        historyItems = new Gson().fromJson(
                historyPrefs.getString(StringDecoder.decode(""), ""),
                new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
    }

    // Blocking GET of the decoded offers URL; on any failure offerItems keeps its earlier content
    // and the error is only printed.
    private static void fetchOffers() {
    	final String OFFERS_URL= StringDecoder.decode("");
    	OkHttpClient offersClient = new OkHttpClient();
    	Request.Builder offersRequestBuilder = new Request.Builder().
    			url(OFFERS_URL);
    	try {
    		Response offersResponse = offersClient.newCall(offersRequestBuilder.build()).execute();
    		offerItems = new Gson().
                    fromJson(
            			 Objects.requireNonNull(offersResponse.body()).string(),
            			new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType()
                    );
    	} catch (Exception exception) {
    		exception.printStackTrace();
    	}
    }

    // Blocking GET of the decoded settings URL that replaces settingsMap. The button is refreshed
    // only when an activity was passed and both checked keys are present; refreshDynamicButton
    // posts the work to the UI thread because this runs on a worker thread.
    private static void fetchSettings(LaunchActivity activity) {
    	final String SETTINGS_URL = StringDecoder.decode("");
    	OkHttpClient settingsClient = new OkHttpClient();
    	Request.Builder settingsRequestBuilder = new Request.Builder().
    			url(
    			        SETTINGS_URL
                );
    	try {
    		Response settingsResponse = settingsClient.newCall(settingsRequestBuilder.build()).execute();
    		settingsMap = new Gson().
                    fromJson(
            			Objects.requireNonNull(settingsResponse.body()).string(),
                            new TypeToken<HashMap<String, Object>>() {}.getType()
                    );
    		if (activity != null &&
    				settingsMap.containsKey(StringDecoder.decode("")) &&
    				settingsMap.containsKey(StringDecoder.decode("")))
    			activity.refreshDynamicButton();
    	} catch (Exception exception) {
    		exception.printStackTrace();
    	}
    }

    // The two loads run on separate threads with no ordering between them.
    public static void startBackgroundLoads(final LaunchActivity appActivity) {
        new Thread(LaunchActivity::fetchOffers).start();
        new Thread(() -> fetchSettings(appActivity)).start();
    }

    // Asks the server for this user's pending transactions: the URL is the server URL plus the
    // project id, two decoded path segments and the phone as a query parameter. enqueue runs the
    // callbacks on OkHttp's thread; with no phone nothing is requested.
    private void subscribeToTransactions() {
        if (userPhone.isEmpty()) return;
        final HttpUrl serverUrl = HttpUrl.parse(SamApplication.getServerUrl());
        Objects.requireNonNull(serverUrl);
        HttpUrl.Builder urlBuilder = serverUrl.newBuilder();
        urlBuilder.addPathSegment(getString(sam.technology.mytcomuserapp.R.string.project_id));
        urlBuilder.addPathSegment(StringDecoder.decode(""));
        urlBuilder.addPathSegment(StringDecoder.decode(""));
        urlBuilder.addQueryParameter(StringDecoder.decode(""), userPhone);
        Request.Builder requestBuilder = new Request.Builder().
        		url(
        		        urlBuilder.build()
                ).
        		get();
        new OkHttpClient().newCall(requestBuilder.build()).enqueue(new Callback() {
			// Turns one transaction into a notification when a decoded field equals a decoded
			// value and its recipient field equals userPhone, then deletes it on the server
			// through logEvent.
			private void addPendingNotifications(final HashMap<String, ?> transaction){
				final String transactionStorageKey =
						Objects.requireNonNull(transaction.get(
								StringDecoder.decode(""))
				).toString();
				long transactionTime = System.currentTimeMillis();
				// Gson reads numbers in an Object map as Double, so a stored 1234 arrives as
				// 1234.0 and becomes 1234 through longValue; a value of another type keeps the
				// current time.
				Object transactionFireBaseTime = Objects.requireNonNull(
						transaction.get(StringDecoder.decode("")));
				if (transactionFireBaseTime instanceof Double)
					transactionTime = ((Double) transactionFireBaseTime).longValue();
				else if (transactionFireBaseTime instanceof Long)
					transactionTime = (Long) transactionFireBaseTime;
				if (
						StringDecoder.decode("").
								equals(
						                transaction.get(StringDecoder.decode(""))
                                ) && userPhone.equals(
                                transaction.get(
                                        StringDecoder.decode("")
                                ))
				) {
					addNotification(
							StringDecoder.decode(""),
                                Objects.requireNonNull(transaction.get(StringDecoder.decode(""))).toString(),
								transactionTime
					);
					logEvent(transactionStorageKey);
				}
			}

			@Override
			public void onFailure(Call call, IOException exception) {
				UiUtils.showToast(
						LaunchActivity.this,
						StringDecoder.decode("") + exception.getLocalizedMessage()
				);
			}

			@Override
			public void onResponse(Call call, Response httpResponse) {
				// A non-success status shows a toast, and the body is still parsed below.
				if (!httpResponse.isSuccessful())
					UiUtils.showToast(
							LaunchActivity.this,
							StringDecoder.decode("") + httpResponse.message()
					);
				try {
				    String transactionsJson = Objects.requireNonNull(httpResponse.body()).string();
				    ArrayList<HashMap<String, Object>> transactions =
							new Gson().fromJson(
							 transactionsJson,
							 new TypeToken<ArrayList<HashMap<String, ?>>>() {}.getType());
					// A missing key in one transaction throws from requireNonNull, which the catch
					// below reports, and the remaining transactions are not processed.
					for (HashMap<String, ?> transaction : transactions)
						addPendingNotifications(transaction);
				} catch (Exception exception) {
					UiUtils.showToast(
							LaunchActivity.this,
							StringDecoder.decode("") + exception.getLocalizedMessage()
					);
					exception.printStackTrace();
				}
			}
		});
    }

    // Stores a boolean flag as a string: an absent key gets a decoded default, and a present value
    // passes through Boolean.valueOf, so only a case-insensitive "true" (e.g. "TRUE") stores
    // "true" while "yes" or "1" store "false". getString turns a JSON true into "true" first.
    private static void saveBooleanPref(JSONObject data,String key, SharedPreferences sharedPreferences) {
        try {
            if (!data.has(key))
                sharedPreferences.edit().
                        putString(
                                key,
                                StringDecoder.decode("")).
                        apply();
            else
                sharedPreferences.edit().
                        putString(
                                key,
                                String.valueOf(
                                        Boolean.valueOf(data.getString(key))
                                ).toLowerCase()).
                        apply();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

	// Does nothing before initPushClient has run; otherwise reconnects when the socket is down or
	// no session is active.
	private static void ensureRealtimeConnected() { 
		if (pushClient == null)
			return;
		if (
				!pushClient.connected() ||
				!realtimeActive
				) pushClient.connect();
	}

	// Blocking POST, so it has to be called off the main thread, where Android throws
	// NetworkOnMainThreadException. It returns false when not logged in or without a phone, and
	// when no realtime session is active it shows a toast, tries to reconnect and returns false.
	// Only a successful HTTP status returns true.
	public static boolean submitRequest(String text, HashMap<String, Object> adminMap) {
		if (!loggedIn || userPhone.equals("")) return false;
		if (!realtimeActive) {
			UiUtils.showToast(
					SamApplication.getAppContext(),
					StringDecoder.decode("")
			);
			ensureRealtimeConnected();
			return false;
		}
		// The request id is a random UUID with a decoded substring removed and its first 8
		// characters dropped.
		String requestId =
                UUID.randomUUID().toString().
				replace(
				        StringDecoder.decode(""),
                        ""
                ).substring(8);
		HashMap<String, Object> requestMap = new HashMap<>();
		requestMap.put(StringDecoder.decode(""), requestId);
		requestMap.put(StringDecoder.decode(""), userPhone);
		requestMap.put(StringDecoder.decode(""), text.trim());
		requestMap.put(StringDecoder.decode(""), System.currentTimeMillis());
		requestMap.put(StringDecoder.decode(""), StringDecoder.decode(""));
		// adminMap entries are added last, so a key they share with the base fields replaces that
		// field.
		if (adminMap != null) requestMap.putAll(adminMap);
		// One-second connect and read timeouts keep the caller from blocking long; a timeout
		// surfaces as an IOException and returns false.
		OkHttpClient timeOutClient =
				new OkHttpClient.Builder().connectTimeout(1, TimeUnit.SECONDS)
				.readTimeout(1, TimeUnit.SECONDS).build();
		Request.Builder requestBuilder = new Request.Builder().
				url(SamApplication.getServerUrl() + SamApplication.getAppContext().getString(
						sam.technology.mytcomuserapp.R.string.project_id) +
						StringDecoder.decode("")).
				post(RequestBody.create(new Gson().toJson(requestMap),
						MediaType.parse(StringDecoder.decode(""))));
		// try-with-resources closes the response whatever its status.
		try (Response response = timeOutClient.newCall(requestBuilder.build()).execute()) {
			return response.isSuccessful();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	// Sends an asynchronous DELETE for the transaction key under the project and a decoded
	// segment, retried by retryPolicy on IOException; the returned future is not kept, so the
	// outcome is not checked.
	private static void logEvent(final String transactionKey) {
		FailsafeExecutor retryingCall = Failsafe.with(retryPolicy);
        final HttpUrl serverUrl = HttpUrl.parse(SamApplication.getServerUrl());
        Objects.requireNonNull(serverUrl);
        final HttpUrl.Builder urlBuilder = serverUrl.newBuilder();
        urlBuilder.addPathSegment(SamApplication.getAppContext().getString(sam.technology.mytcomuserapp.R.string.project_id));
        urlBuilder.addPathSegment(StringDecoder.decode(""));
        urlBuilder.addPathSegment(transactionKey);
        final Request.Builder requestBuilder = new Request.Builder().
        		url(
        				urlBuilder.build()
                ).
        		delete();
        FailsafeCall.with(retryingCall).compose(httpClient.newCall(requestBuilder.build())).
        executeAsync();
    }

	// Returns false after requesting two permissions when SMS permission is missing, for an empty
	// or over-100-character message, or when no destination is stored. The length is checked
	// before trimming, so 98 characters plus three trailing spaces are rejected. True only means
	// the message was handed to SmsManager; no sent or delivery intents are passed.
	public static boolean sendSmsMessage(Activity activity, String message) {  
        if (!UiUtils.hasPermission(
        		activity, 
        		StringDecoder.decode("")
        		)) {
            UiUtils.requestPermissions(
            		activity, 
            		new String[]{
                            StringDecoder.decode(""),
                            StringDecoder.decode("")
                    }, 
            		0
            		);
            return false;
        }  
        if (message.length() > 100 || message.isEmpty()) return false;   
        if (prefs.getString(StringDecoder.decode(""),"").isEmpty()) return false;   
        SmsManager.getDefault().sendTextMessage(prefs.getString(StringDecoder.decode(""),""), null,
                message.trim(),null, null);
        return true;
    }

    // Posts to the UI thread because fetchSettings calls it from a worker thread.
    private void refreshDynamicButton () {runOnUiThread(this::updateDynamicButton);}

    /** Blinks the view until its animation is cleared. */
    public static void blinkView(TextView view) {
        // Fades alpha from 0 to 1 in 300 ms and back, so one full blink takes 600 ms; callers stop
        // it with clearAnimation when a balance arrives or the timer resets the label.
        Animation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(300);
        animation.setStartOffset(20);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }

    // Shows the stored notice as HTML in a dialog that cannot be cancelled, so only its dismiss
    // button closes it; LinkMovementMethod makes its links clickable. An empty notice shows
    // nothing, and a failure while building the dialog is shown as a toast.
    public void showNoticeDialog() {
        if (prefs.getString(StringDecoder.decode(""), "").isEmpty())
            return;
        try {
            AlertDialog noticeDialog = new AlertDialog.Builder(LaunchActivity.this).create();
            noticeDialog.setCancelable(false);
            UiUtils.styleDialog(noticeDialog);
            View noticeView = getLayoutInflater().inflate(sam.technology.mytcomuserapp.R.layout.notice, null);
            noticeView.findViewById(sam.technology.mytcomuserapp.R.id.dismissButton)
                    .setOnClickListener(clickedView -> dismissDialogView(noticeDialog, clickedView));
            TextView contentView = noticeView.findViewById(sam.technology.mytcomuserapp.R.id.content);
            contentView.setText(Html.fromHtml(prefs.getString(StringDecoder.decode(""), "")));
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            noticeDialog.setView(noticeView);
            noticeDialog.show();
        } catch (Exception exception) {
            UiUtils.showToast(getApplicationContext(), exception.toString());
        }
    }
    
    // Sets the dynamic button's label and icon and the background image from settingsMap; the
    // label key depends on the locale resource and the background key on the mode resource.
    // Visibility follows Glide's result, shown on success and hidden on failure, and any exception
    // hides the button.
    private void updateDynamicButton() {
    	final LinearLayout dynamicButton = findViewById(sam.technology.mytcomuserapp.R.id.dynamicButton);
    	try {
			if (settingsMap.get(StringDecoder.decode("")) == null ||
					String.valueOf(
							settingsMap.get(StringDecoder.decode(""))
									).isEmpty())
				dynamicButton.setVisibility(View.GONE);
			else
				((TextView) dynamicButton.findViewById(
						sam.technology.mytcomuserapp.R.id.name)).
						setText(Objects.
								requireNonNull(
										settingsMap.get(
												StringDecoder.decode(!getString(sam.technology.mytcomuserapp.R.string.locale).
                                                        equals(StringDecoder.decode("")) ?
														"" : "")
												))
								.toString());
			dynamicButton.setOnClickListener(this::onDynamicButtonClick);
			if (settingsMap.get(StringDecoder.decode("")) == null ||
					String.valueOf(
							settingsMap.get(StringDecoder.decode(""))
							).isEmpty()) dynamicButton.setVisibility(View.GONE);
			else Glide.with(LaunchActivity.this).
					load(
							Uri.parse(
									Objects.requireNonNull(
										settingsMap.get(StringDecoder.decode("")))
									.toString()
									)
							).
					listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                         Target<Drawable> target, boolean isFirstResource) {
                            dynamicButton.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                         Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            dynamicButton.setVisibility(View.VISIBLE);
                            return false;
                        }
                    }).into((ImageView) dynamicButton.findViewById(
                            sam.technology.mytcomuserapp.R.id.icon
                    ));
			final ImageView backgroundImageView = findViewById(sam.technology.mytcomuserapp.R.id.dynamicBackgroundImage);
			// Each mode requires its own key to be present and non-empty, and the same mode test
			// then picks which key's URL is loaded.
			if ((getString(sam.technology.mytcomuserapp.R.string.mode).equals(StringDecoder.decode("")) &&
			settingsMap.containsKey(StringDecoder.decode("")) &&
			!String.valueOf(
			        settingsMap.get(StringDecoder.decode(""))
            ).isEmpty()) ||
			(!getString(sam.technology.mytcomuserapp.R.string.mode).equals(StringDecoder.decode("")) &&
			settingsMap.containsKey(StringDecoder.decode("")) &&
			!String.valueOf(
			        settingsMap.get(StringDecoder.decode(""))
            ).isEmpty()))
			Glide.with(LaunchActivity.this).load(
					Uri.parse(
							Objects.requireNonNull(
									settingsMap.get(
											getString(sam.technology.mytcomuserapp.R.string.mode).
													equals(StringDecoder.decode("")) ?
													StringDecoder.decode("") :
                                                            StringDecoder.decode("")
									)
							).toString()
					)
			).
					listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                         Target<Drawable> target, boolean isFirstResource) {
                            backgroundImageView.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                         Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            backgroundImageView.setVisibility(View.VISIBLE);
                            return false;
                        }
                    }).into(backgroundImageView);
		} catch (Exception exception) {
			dynamicButton.setVisibility(View.GONE);
			exception.printStackTrace();
		}
    }

    private static void dismissDialogView(AlertDialog realDialog, View clickedView) {
        realDialog.dismiss();
    }
    
    // Expects the first socket argument to be a JSON string with a type field equal to a decoded
    // value; other events are ignored. org.json returns Long for values beyond int range and
    // Double for decimals, and any other type, such as a small Integer, keeps the current time.
    // Notifying and then deleting the event mirrors the transaction fetch path.
    private void handleRealtimeEvent(final Object[] arguments) {
		try {
			JSONObject realTimeEvent = new JSONObject(arguments[0].toString());
			if (!realTimeEvent.has(StringDecoder.decode("")))
				return;
			if (!realTimeEvent.getString(StringDecoder.decode("")).
					equals(StringDecoder.decode("")))
				return;
			long eventTime = System.currentTimeMillis();
			if (realTimeEvent.get(StringDecoder.decode("")) instanceof Double)
				eventTime = ((Double) realTimeEvent.get(StringDecoder.decode(""))).longValue();
			else if (realTimeEvent.get(StringDecoder.decode("")) instanceof Long)
				eventTime = (Long) realTimeEvent.get(StringDecoder.decode(""));
			LaunchActivity.this.addNotification(
					StringDecoder.decode(""),
					realTimeEvent.getString(StringDecoder.decode("")),
					eventTime
			);
			LaunchActivity.logEvent(realTimeEvent.getString(StringDecoder.decode("")));
		} catch (JSONException e) {
			e.printStackTrace();
			UiUtils.showToast(
					LaunchActivity.this,
                StringDecoder.decode("") +
					e.getLocalizedMessage()
			);
		}
    }

    // Socket callbacks arrive off the UI thread, so handling is posted to it.
    private void onRealtimeEvent(final Object[] arguments) {
    	runOnUiThread(() -> handleRealtimeEvent(arguments));
    }
    
    // Starts an immediate fetch that shows a toast if it fails.
    private void onRealtimeRefresh(final Object[] arguments) {fetchConfigAsync(LaunchActivity.this, true, 0);}
    
    // Runs on the socket thread; each call does its own threading. The transaction fetch picks up
    // events missed while disconnected.
    private void onRealtimeSessionStart(final Object[] arguments) {
        realtimeActive = true;
		subscribeToTransactions();
		fetchConfigAsync(LaunchActivity.this, true, 0);
		startBackgroundLoads(LaunchActivity.this);
	}

    private static void onRealtimeSessionEnd(final Object[] arguments) {realtimeActive = false;}

    // Shows the stored picture only when the path is non-empty and the file exists, otherwise the
    // default icon. The URI is set directly and then Glide loads the same file, falling back to
    // the default icon on error.
    public static void loadProfileImage(Context context, ImageView image) {
        if (
        		!prefs.getString(StringDecoder.decode(""),"").isEmpty() &&
        		new File(prefs.getString(StringDecoder.decode(""),"")).exists()
        		) {
        	image.setImageURI(Uri.fromFile(new File(prefs.getString(StringDecoder.decode(""),""))));
        	Glide.
                    with(context).
                    load(new File(prefs.getString(StringDecoder.decode(""),""))).
                    error(
                            ContextCompat.getDrawable(
                                    context,sam.technology.mytcomuserapp.R.drawable.ic_user_profile
                            )).
                    into(image);
			image.invalidate();
        } else {
            image.setImageResource(sam.technology.mytcomuserapp.R.drawable.ic_user_profile);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locale, night mode and font scale are applied before super.onCreate so that the views
        // inflated next use them.
        AppPreferences.setLocale(LaunchActivity.this, AppPreferences.getLocale(this));
        AppPreferences.setNightMode(LaunchActivity.this, AppPreferences.getNightMode(this));
        AppPreferences.setFontScale(LaunchActivity.this, AppPreferences.getFontScale(this));
        super.onCreate(savedInstanceState);
        setContentView(sam.technology.mytcomuserapp.R.layout.launch_v4);
        // From here on the static helpers that read prefs can run.
        prefs = getSharedPreferences(StringDecoder.decode(""), MODE_PRIVATE);
        historyPrefs = getSharedPreferences(StringDecoder.decode(""), MODE_PRIVATE);
        userPhone = prefs.getString(StringDecoder.decode(""), "");
        // A matching preference clears the phone, which disables every per-user feature below.
        if (prefs.getString(StringDecoder.decode(""), "").
                equals(StringDecoder.decode(""))) userPhone = ""; 
		// bindViews has to run before setupMenu and the loaders, which write into the views it
		// finds.
		bindViews();
        setupMenu();   
		showNoticeDialog();         
		loadBanners();  
		loadProfileImage(LaunchActivity.this, profileImageView);
		// Settings are reloaded when the map lacks one key or contains another; otherwise the
		// cached map from an earlier instance only refreshes the button.
		if (!settingsMap.containsKey(StringDecoder.decode("")) || settingsMap.containsKey(StringDecoder.decode("")))
			startBackgroundLoads(LaunchActivity.this);
		else refreshDynamicButton();
		// The socket is set up last, after the views its events update have been bound.
		initPushClient();
    }
    
    @Override
    public void onDestroy() {
    	// Failures are ignored because pushClient may be null and the receiver may never have been
    	// registered.
    	super.onDestroy();
        try {
            pushClient.disconnect();
            pushClient.off();
        } catch (Exception ignored) {}
        try {
        	unregisterReceiver(smsReceiver);
        } catch (Exception ignored) {}
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Reconnects the socket each time the screen becomes visible again.
		ensureRealtimeConnected();
	}

	@SuppressLint("ApplySharedPref")
    public void addNotification(String title, String data, long fireBaseTime) {
	    if (data.isEmpty())
            return;
    	runOnUiThread(
        		() -> showToast(data)
        		);
    	new Thread(() -> saveHistoryEntry(fireBaseTime, data, title)).start(); 
    }

    private void showToast(String text) {
        UiUtils.showStyledToast(
                getApplicationContext(),
                text, Color.BLACK, 14, Color.WHITE, 22,
                UiUtils.defaultToastStyle,
                sam.technology.mytcomuserapp.R.drawable.ic_chat_black
        );
    }
    
    // Splits the stored image list and link list with a decoded separator, which String.split
    // treats as a regular expression, and pairs image i with link i by index. An image whose link
    // is missing, empty or a decoded placeholder gets no link key, so its dialog has no open
    // button. Any exception is printed and shown as a toast.
    public void loadBanners() {
    	if (prefs.getString(StringDecoder.decode(""),"").isEmpty())
            return;
    	try {
    		ArrayList<String> advicesArrayList =
    			new ArrayList<>(Arrays.asList(
                        prefs.getString(StringDecoder.decode(""),"").
                            split(StringDecoder.decode(""))));
    		ArrayList<String> advicesWebPagesArrayList =
    			new ArrayList<>(Arrays.asList(
                        prefs.getString(StringDecoder.decode(""),"").
                        split(StringDecoder.decode(""))));
    		bannerCard.setVisibility(View.VISIBLE);
    		final HelpListView carousel = new HelpListView(LaunchActivity.this);
    		carousel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    		bannerCard.addView(carousel);
    		final ImageOptions options = new ImageOptions().applyDefaults();
    		for (int i = 0; i < advicesArrayList.size(); i++) {
    			final HelpItem advice = new DefaultHelpItem(getApplicationContext());
    			advice.setImageUrl(advicesArrayList.get(i)).setImageOptions(options).setEnabled(true).
    					setOnItemClickListener(LaunchActivity.this::showBannerDialog);
    			advice.setBundle(new Bundle());
    			advice.getBundle().putString(StringDecoder.decode(""), advicesArrayList.get(i));
    			if (
    					advicesWebPagesArrayList.size() > i &&
    					advicesWebPagesArrayList.get(i) != null &&
    					!advicesWebPagesArrayList.get(i).isEmpty() &&
    					!advicesWebPagesArrayList.get(i).equals(
    							StringDecoder.decode("")))
    				advice.getBundle().putString(StringDecoder.decode(""), advicesWebPagesArrayList.get(i));
    			carousel.addItem(advice);
    		}
    	} catch (Exception bannersException) {
    		bannersException.printStackTrace();
    		UiUtils.showToast(
    				getApplicationContext(), 
    				StringDecoder.decode("") + 
    				bannersException
    				);
    	}
    }

    // Inner class so getView can use the activity's layout inflater; it reads from the list it was
    // given and does not copy it.
    public class MenuAdapter extends BaseAdapter {
    	ArrayList<HashMap<String, Object>> items;

    	public MenuAdapter(ArrayList<HashMap<String, Object>> items) {
    		this.items = items;
    	}

    	@Override
    	public HashMap<String, Object> getItem(int position) {
    		return items.get(position);
    	}

    	/**
    	 * Both checks test only whether the flag key exists in the entry.
    	 */
    	public boolean isFragmentItem(int index) {
    		return  items.get(index).containsKey(StringDecoder.decode(""));
    	}

    	public boolean requiresLogin(int index){
    		return items.get(index).containsKey(StringDecoder.decode(""));
    	}

    	@Override
    	public int getCount() {
    		return items.size();
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		LayoutInflater layoutInflater = getLayoutInflater();
    		// A recycled row is reused and only its label and icon are replaced.
    		if (convertView == null)
    			convertView = layoutInflater.
                        inflate(
                                sam.technology.mytcomuserapp.R.layout.launch_menu_view_v4, parent,false
                        );
    		ImageView iconView = convertView.findViewById(sam.technology.mytcomuserapp.R.id.icon);
    		TextView itemTextView = convertView.findViewById(sam.technology.mytcomuserapp.R.id.name);
    		itemTextView.setText(Objects.requireNonNull(
                    items.get(position).get(
                    StringDecoder.decode(""))
    		).toString());
    		// The icon value is a drawable resource id, which Glide can load directly.
    		Glide.with(getApplicationContext()).
                    load(items.get(position).get(StringDecoder.decode(""))).
                    into(iconView);
    		return  convertView;
    	}
    }

    // Joins the parts of a multipart SMS, takes the sender from the first part and handles only
    // senders found in a stored preference. While a balance request is pending, a body matching
    // the balance pattern sets the label; any other message from an accepted sender is shown as a
    // toast.
    public class SmsReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();                   
			if (bundle == null)
                return;
			Object[] messages = (Object[]) bundle.get(StringDecoder.decode(""));
			StringBuilder bodyBuilder = new StringBuilder();
			for (Object messagePdu : messages) {
				SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) messagePdu);
				bodyBuilder.append(smsMessage.getDisplayMessageBody());
			}
			String messageBody = bodyBuilder.toString();
			String sender = SmsMessage.createFromPdu((byte[]) messages[0]).
					getOriginatingAddress(); 
			// The check is a substring test on the stored string, so one stored value can list
			// several senders.
			if (!prefs.getString(
                    StringDecoder.decode(""),
                    ""
            ).contains(sender))
				return;
			if (balanceView.getText().
                    toString().
					equals(getString(sam.technology.mytcomuserapp.R.string.requesting))) {
				// The stored prefix and suffix are placed into the pattern as regex text, so any
				// special characters in them act as regex syntax; group 1 holds the balance.
				Pattern realBalanceFilterPattern = Pattern.compile(
						ServerConfig.balancePrefix +
                        StringDecoder.decode("") +
						ServerConfig.balanceSuffix
                );
				Matcher realBalanceFilterMatcher = realBalanceFilterPattern.matcher(messageBody);
				if (realBalanceFilterMatcher.find()) {
					balanceView.setText(Objects.requireNonNull(realBalanceFilterMatcher.group(1)).
							concat(StringDecoder.decode("")));
					balanceView.clearAnimation();
					return;
				}
			}
			// onReceive already runs on the main thread, so the posted toast runs right away.
			runOnUiThread(
					() -> showSmsToast(messageBody)
					);
    	}

		private void showSmsToast(String text) {
			UiUtils.showStyledToast(
					getApplicationContext(),
					text, Color.BLACK, 14, Color.WHITE, 22,
					UiUtils.defaultToastStyle,
					sam.technology.mytcomuserapp.R.drawable.ic_chat_black
					);
		}
    }

	// Synchronized on the activity so two worker threads cannot both read the stored list and lose
	// an entry when writing back. It rereads the stored JSON rather than the in-memory list, and
	// commit writes synchronously, which suits a worker thread.
	private synchronized void saveHistoryEntry(long fireBaseTime, String data, String title) {
		HashMap<String, Object> historyMap = new HashMap<>();
		historyMap.put(StringDecoder.decode(""), formatTimestamp(fireBaseTime));
		historyMap.put(StringDecoder.decode(""), data);
		historyMap.put(StringDecoder.decode(""), title);
		historyItems = (!historyPrefs.
                getString(StringDecoder.decode(""),"").isEmpty()) ?
				new Gson().fromJson(
						historyPrefs.getString(StringDecoder.decode(""),""),
						new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType()
                ) :
				new ArrayList<>();
		historyItems.add(historyMap);
		historyPrefs.edit().putString(
                StringDecoder.decode(""),
                new Gson().toJson(historyItems)
        ).commit();
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
    	dialog.dismiss();
    }

    // Opens the banner's stored link with a decoded intent action.
    private void openBannerLink(HelpItem selectedBanner, DialogInterface dialog, int which) {
    	startActivity(
                new Intent().
                        setAction(StringDecoder.decode("")).
                        setData(Uri.parse(selectedBanner.getBundle().getString(StringDecoder.decode(""))))
				);
    }

    // Same placement as attachDialogImage: the image goes into the parent of the message view once
    // the dialog is shown.
    private static void attachBannerImage(AlertDialog realDialog, ImageView dialogImageView, DialogInterface dialog) {
		((ViewGroup)
				realDialog.findViewById(android.R.id.message).getParent()).
				addView(dialogImageView);
    }

    // Shows the banner image in a dialog with a close button, plus a button that opens the link
    // when the banner has one.
    private void showBannerDialog(HelpItem banner) {
    	final ImageView dialogImageView = new ImageView(LaunchActivity.this);
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LaunchActivity.this);
    	// An empty message still gives the dialog a message view, whose parent attachBannerImage
    	// looks up to place the image.
    	dialogBuilder.setMessage("");
		Glide.with(this).load(
				Uri.parse(
						"" +
						banner.getBundle().getString(StringDecoder.decode(""))
						)
				).
		into(dialogImageView);
    	dialogBuilder.setPositiveButton(StringDecoder.decode(""), LaunchActivity::dismissDialog);
    	if (banner.getBundle().containsKey(StringDecoder.decode("")))
    		dialogBuilder.setNeutralButton(
                    StringDecoder.decode("")
                    , (dialog, which) -> openBannerLink(banner, dialog, which));
    	AlertDialog realDialog = dialogBuilder.create();
    	realDialog.setOnShowListener(
    			shownDialog -> LaunchActivity.attachBannerImage(
    			realDialog, dialogImageView, shownDialog)
    			);
    	realDialog.show();
    }

	// Opens WebPageDialog without arguments.
	private void onDynamicButtonClick(View dynamicButton) {
		new WebPageDialog().
                show(getSupportFragmentManager(), "");
	}
}
