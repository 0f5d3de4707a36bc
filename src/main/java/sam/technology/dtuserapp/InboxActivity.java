/*
 * Shows SMS messages from the device inbox in a searchable RecyclerView, keeping only senders
 * found in a stored preference string, or else shows a reversed copy of
 * LaunchActivity.historyItems, with a banner ad below. onCreate applies the stored theme, locale
 * and font scale, builds a loading dialog, then init loads keywords and calls refreshMessages. On
 * the SMS path the inbox is read on a worker thread, and results come back through runOnUiThread
 * to showMessages or showEmpty. The messages field is shared by the search watcher, the search
 * toggle and the adapter. Rows whose body contains a keyword get an icon that opens a
 * BillReceiptFragment.
 */
package sam.technology.dtuserapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

import app.dialogs.BillReceiptFragment;
import app.dialogs.StringDecoder;
import app.dialogs.UiUtils;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import sam.technology.mytcomuserapp.R;

public class InboxActivity extends AppCompatActivity {

    /**
     * Reused buffer for search results: it is cleared on each non-empty query and handed to a
     * fresh adapter, so that adapter shows this same list object.
     */
    private final ArrayList<HashMap<String, Object>> filteredMessages = new ArrayList<>();
    private ImageView searchIcon;
    private EditText searchEdit;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView messageList;
    private LinearLayout noPermissionView;
    private LinearLayout noMessagesView;
    /**
     * The full list shown when the query is empty. refreshMessages and the loader replace it
     * rather than add to it, so an adapter built earlier keeps the old list until the watcher sets
     * a new adapter.
     */
    private ArrayList<HashMap<String, Object>> messages = new ArrayList<>();
    private AlertDialog loadingDialog;
    /**
     * Filled once in init and read by matchesKeyword on every bind.
     */
    private ArrayList<String> keywords = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Applied before super.onCreate and setContentView, so the layout is inflated with these
        // settings.
        AppPreferences.setTheme(this, AppPreferences.getTheme(this));
        AppPreferences.setLocale(this, AppPreferences.getLocale(this));
        AppPreferences.setFontScale(this, AppPreferences.getFontScale(this));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox);

        // Called ahead of IronSource.init, the order this SDK expects for metadata.
        IronSource.setMetaData(StringDecoder.decode(""), StringDecoder.decode(""));
        IronSource.init(this, getString(R.string.ironSourceAppId));

        initViews();

        // The dialog must exist before init, which shows it, and before refreshMessages, which
        // dismisses it.
        loadingDialog = new AlertDialog.Builder(this).create();
        @SuppressLint("InflateParams")
        View animView = getLayoutInflater().inflate(R.layout.loading_anim_view, null);
        loadingDialog.setView(animView);
        // A transparent window background leaves only the inflated animation visible.
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setCancelable(false);

        init();

        loadBannerAd(this);
    }

    /**
     * Looks up the views and wires their listeners. The toolbar subtitle is a preference value in
     * upper case, and it is empty when the key is missing.
     */
    private void initViews() {

        Toolbar toolBar = findViewById(R.id.toolBar);
        toolBar.setNavigationOnClickListener(this::onNavigationClicked);
        toolBar.setSubtitle(LaunchActivity.prefs.getString(StringDecoder.decode(""), "").toUpperCase());

        searchIcon = findViewById(R.id.toolbarSearchIcon);
        searchEdit = findViewById(R.id.search_edittext);
        swipeRefresh = findViewById(R.id.swipeRefreshMessages);
        messageList = findViewById(R.id.message_listview);
        noPermissionView = findViewById(R.id.no_permission);
        noMessagesView = findViewById(R.id.no_messages);
        MaterialButton askPermissionButton = findViewById(R.id.ask_permission_button);

        searchIcon.setOnClickListener(this::onSearchToggle);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // An empty query restores the full list. Any other query keeps the entries whose body
            // contains it, ignoring case. For example, "bill" keeps the body "Your BILL is paid".
            // Entries without a body throw and are skipped by the catch. An empty message list
            // returns before any adapter change. A toast shows when nothing matches.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (searchEdit.getText().toString().equals("")) {
                    messageList.setAdapter(new MessageAdapter(messages));
                } else {

                    if (messages != null) {

                        if (messages.isEmpty()) {
                            return;
                        }
                        filteredMessages.clear();
                        for (int position = 0; position < messages.size(); position++) {
                            try {
                                final String body = Objects.requireNonNull(messages.get(position).get(StringDecoder.decode(""))).toString();
                                if (body.toLowerCase().contains(searchEdit.getText().toString().toLowerCase())) {
                                    filteredMessages.add(messages.get(position));
                                }
                            } catch (Exception e) {

                            }
                        }
                        // The hits are reversed, so search results list in the opposite order to
                        // the full list.
                        Collections.reverse(filteredMessages);
                        messageList.setAdapter(new MessageAdapter(filteredMessages));
                        if (!filteredMessages.isEmpty()) {
                            return;
                        }
                    }
                    UiUtils.showToastOnUi(getApplicationContext(), StringDecoder.decode(""));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        swipeRefresh.setOnRefreshListener(this::refreshMessages);

        askPermissionButton.setOnClickListener(this::requestSmsPermission);
    }

    /**
     * Creates a banner, inserts it at index 0 of the container and shows it once it loads. On a
     * failed load, the error code is appended to the log tag and the message is logged.
     */
    private void loadBannerAd(Activity activity) {
        final IronSourceBannerLayout bannerLayout = IronSource.createBanner(activity, ISBannerSize.BANNER);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        final FrameLayout frameLayout = findViewById(R.id.bannerContainer);
        frameLayout.addView(bannerLayout, 0, layoutParams);
        bannerLayout.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                bannerLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
                Log.d(StringDecoder.decode("") + error.getErrorCode(), error.getErrorMessage());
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
    }

    /**
     * The layout manager must be set before any adapter is attached. The search field starts
     * hidden. The keyword string is split on a decoded separator, so KeywordStore.keywords must
     * already hold a non-null value.
     */
    private void init() {
        messageList.setLayoutManager(new LinearLayoutManager(this));
        searchEdit.setVisibility(View.GONE);
        loadingDialog.show();
        keywords = new ArrayList<>(Arrays.asList(KeywordStore.keywords.get().split(StringDecoder.decode(""))));
        refreshMessages();
    }

    /**
     * Runs on the UI thread after the loader finishes.
     */
    private void showMessages() {
        if (!messages.isEmpty()) {
            // Setting the field to its own text fires onTextChanged, which builds the adapter for
            // the current query. This line is what puts the loaded list on screen.
            searchEdit.setText(searchEdit.getText().toString());
            swipeRefresh.setVisibility(View.VISIBLE);
            noMessagesView.setVisibility(View.GONE);
        } else {
            swipeRefresh.setVisibility(View.GONE);
            noMessagesView.setVisibility(View.VISIBLE);
        }
        noPermissionView.setVisibility(View.GONE);
        loadingDialog.dismiss();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Used when the content query returns no cursor. The same views are hidden and shown as for an
     * empty list.
     */
    private void showEmpty() {
        swipeRefresh.setVisibility(View.GONE);
        noMessagesView.setVisibility(View.VISIBLE);
        noPermissionView.setVisibility(View.GONE);
        loadingDialog.dismiss();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Runs on a worker thread. Of the four projected columns, indexes 1 to 3 are read as sender,
     * date and body, and index 0 is not read. Rows go into a local list that becomes messages only
     * on the UI thread, so the adapter never sees a list that is still filling. The date must
     * parse as a long or parseLong throws.
     */
    private void loadSmsMessages() {
        final ArrayList<HashMap<String, Object>> loaded = new ArrayList<>();

        final Uri SMS_INBOX = Telephony.Sms.Inbox.CONTENT_URI;
        final Cursor cursor = getContentResolver().query(
                SMS_INBOX,
                new String[]{
                        StringDecoder.decode("") /*0*/,
                        StringDecoder.decode("") /*1*/,
                        StringDecoder.decode("") /*2*/,
                        StringDecoder.decode("") /*3*/
                },
                null,
                null,
                null);

        if (cursor != null) {
            // Moving to -1 puts the cursor before the first row, so the first moveToNext lands on
            // row 0.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                final String sender = cursor.getString(1);
                final String date = cursor.getString(2);
                final String body = cursor.getString(3);

                // This is a substring test on the stored string. If it holds "ABC,XYZ", sender
                // "XYZ" is kept, and so is "B".
                if (LaunchActivity.prefs.getString(StringDecoder.decode(""), "").contains(sender)) {
                    final HashMap<String, Object> map = new HashMap<>();
                    map.put(StringDecoder.decode(""), LaunchActivity.formatTimestamp(Long.parseLong(date)));
                    map.put(StringDecoder.decode(""), body);
                    map.put(StringDecoder.decode(""), sender);
                    loaded.add(map);
                }
            }
            cursor.close();
            // The assignment and the view updates happen together on the UI thread, where the
            // watcher and adapter also read messages.
            runOnUiThread(() -> {
                messages = loaded;
                showMessages();
            });
        } else {
            runOnUiThread(this::showEmpty);
        }
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    /**
     * Hiding the field first clears its text, which through the watcher puts the full list back.
     * With no messages loaded, only a toast is shown.
     */
    private void onSearchToggle(View view) {
        if (messages != null && !messages.isEmpty()) {
            if (searchEdit.getVisibility() == View.VISIBLE) {
                searchEdit.setText("");
                searchEdit.setVisibility(View.GONE);
                searchIcon.setImageResource(R.drawable.ic_search_white);
            } else {
                searchEdit.setVisibility(View.VISIBLE);
                searchIcon.setImageResource(R.drawable.ic_clear_white);
            }
        } else {
            UiUtils.showToastOnUi(getApplicationContext(), StringDecoder.decode(""));
        }
    }

    /**
     * Request code 10 is the one checked in onRequestPermissionsResult.
     */
    private void requestSmsPermission(View view) {
        ActivityCompat.requestPermissions(this, new String[]{
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode("")
        }, 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            // Only the first of the three results is checked. The dialog is shown again because
            // refreshMessages on the SMS path leaves it up until the loader ends.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadingDialog.show();
                refreshMessages();
            } else {
                UiUtils.showToastOnUi(getApplicationContext(), StringDecoder.decode(""));
                swipeRefresh.setVisibility(View.GONE);
                noMessagesView.setVisibility(View.GONE);
                noPermissionView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true on the first keyword found in the body, ignoring case. It returns false when
     * keywords is empty. Any empty keyword matches every body, since contains("") is true.
     */
    public boolean matchesKeyword(String smsBody) {
        for (String keyword : keywords) {
            if (smsBody.toLowerCase().contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both preference values must differ from their decoded constants for the SMS path to run.
     * That path returns early and leaves the dialog and refresh spinner to showMessages or
     * showEmpty. Otherwise the dialog and spinner are cleared at the end.
     */
    public void refreshMessages() {
        if (!LaunchActivity.prefs.getString(StringDecoder.decode(""), "").equals(StringDecoder.decode("")) && !LaunchActivity.prefs.getString(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
            if (UiUtils.hasPermission(this, StringDecoder.decode(""))) {
                // The list is emptied before the thread starts, so the search toggle only shows
                // its toast until loading ends.
                messages = new ArrayList<>();
                new Thread(this::loadSmsMessages).start();
                return;
            } else {
                swipeRefresh.setVisibility(View.GONE);
                noMessagesView.setVisibility(View.GONE);
                noPermissionView.setVisibility(View.VISIBLE);
            }
        } else {
            // A new list is built so that reversing it leaves LaunchActivity.historyItems in its
            // own order.
            messages = new ArrayList<>(LaunchActivity.historyItems);
            if (!messages.isEmpty()) {
                Collections.reverse(messages);
                // As in showMessages, re-setting the text makes the watcher attach an adapter for
                // the current query.
                searchEdit.setText(searchEdit.getText().toString());
                swipeRefresh.setVisibility(View.VISIBLE);
                noMessagesView.setVisibility(View.GONE);
            } else {
                swipeRefresh.setVisibility(View.GONE);
                noMessagesView.setVisibility(View.VISIBLE);
            }
            noPermissionView.setVisibility(View.GONE);
        }
        loadingDialog.dismiss();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Holds a reference to the list it was given, either messages or filteredMessages, and reads
     * it at bind time.
     */
    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

        ArrayList<HashMap<String, Object>> messages;

        public MessageAdapter(ArrayList<HashMap<String, Object>> messages) {
            this.messages = messages;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so RecyclerView layout params are set here to make each
            // row fill the width.
            @SuppressLint("InflateParams")
            final View messageView = getLayoutInflater().inflate(R.layout.inbox_message_view, null);
            messageView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
            ));
            return new MessageViewHolder(messageView);
        }

        /**
         * Looks up the row's children on each bind. Every field is read through requireNonNull, so
         * a map missing one of its keys throws here. The click listener captures the bound
         * position and reads that entry when tapped, passing one field to the dialog in its
         * arguments Bundle.
         */
        @Override
        public void onBindViewHolder(MessageViewHolder holder, @SuppressLint("RecyclerView") final int position) {

            final View view = holder.itemView;
            final TextView addressTextView = view.findViewById(R.id.address);
            final TextView dateTextView = view.findViewById(R.id.date);
            final TextView bodyTextView = view.findViewById(R.id.body);
            final ImageView generateBillReceiptIcon = view.findViewById(R.id.billReceiptGenerateIcon);

            bodyTextView.setText(Objects.requireNonNull(messages.get(position).get(StringDecoder.decode(""))).toString());
            dateTextView.setText(Objects.requireNonNull(messages.get(position).get(StringDecoder.decode(""))).toString());
            addressTextView.setText(Objects.requireNonNull(messages.get(position).get(StringDecoder.decode(""))).toString());

            if (matchesKeyword(Objects.requireNonNull(messages.get(position).get(StringDecoder.decode(""))).toString())) {
                generateBillReceiptIcon.setVisibility(View.VISIBLE);
                generateBillReceiptIcon.setOnClickListener(clickedView -> {
                    final BillReceiptFragment billReceiptFragment = new BillReceiptFragment();
                    final Bundle data = new Bundle();
                    data.putString(StringDecoder.decode(""), Objects.requireNonNull(messages.get(position).get(StringDecoder.decode(""))).toString());
                    billReceiptFragment.setArguments(data);
                    billReceiptFragment.show(InboxActivity.this.getSupportFragmentManager(), "");
                });
            } else {
                // Hidden on every other row, because a recycled view may still show the icon from
                // an earlier keyword row.
                generateBillReceiptIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * Holds only itemView. Its child views are found in onBindViewHolder.
         */
        public class MessageViewHolder extends RecyclerView.ViewHolder {

            public MessageViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
