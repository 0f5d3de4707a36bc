/*
 * Fetches records over HTTP, keeps those whose field matches a string argument, and lists them in
 * a full-screen dialog with a text filter, a count and a summed total. onCreateView wires
 * everything in initViews: the filter watcher, a shared OkHttp callback, a URL builder, and a
 * local broadcast receiver that sends the same request again. A response replaces the shared users
 * list on the UI thread and then re-sets the filter text, so the watcher rebuilds the visible
 * subset. Each new subset starts a background thread that sums it in updateTotal, which posts the
 * count and total back to the UI thread. onDestroyView unregisters the receiver and cancels the
 * latest call.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.mytcomuserapp.R;

public class UserListDialog extends DialogFragment {
    private ProgressBar progressBar;
    private EditText filterInput;
    private TextView countText, totalText;
    private ListView userList;
    /**
     * Full list from the last successful fetch. The filter only reads it to build subsets, and
     * only refreshList replaces its contents, on the UI thread.
     */
    private final ArrayList<HashMap<String, Object>> users = new ArrayList<>();

    /**
     * Latest request; every send replaces it, and onDestroyView cancels whichever call it holds
     * last.
     */
    Call call;
    Callback callback;
    /**
     * The filter field's theme colours, captured when the views are set up, so rows greyed earlier
     * can be restored to the normal colour.
     */
    ColorStateList defaultTextColors;
    BroadcastReceiver refreshReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AlertDialog_AppCompat);
        setCancelable(false);
        // The dialog stays only when it is attached to an activity and its arguments contain the
        // required key; otherwise it dismisses itself. requireArguments throws if no arguments
        // bundle was set.
        if (getActivity() != null && requireArguments().containsKey(StringDecoder.decode(""))) return;
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.userlist_dialog_fragment, container, false);
        initViews(v);
        return v;
    }

    private void initViews(View v) {
        setCancelable(false);
        progressBar = v.findViewById(R.id.progressBar);
        userList = v.findViewById(R.id.usrlistview);
        Button closeBtn = v.findViewById(R.id.closeBtn);
        filterInput = v.findViewById(R.id.filterEditText);
        countText = v.findViewById(R.id.textview11);
        totalText = v.findViewById(R.id.total_bal_txt);

        defaultTextColors = filterInput.getTextColors();

        closeBtn.setOnClickListener(this::onCloseClick);
        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // An empty query shows the full list. Otherwise a record matches when the query is a
            // case-insensitive substring of one field, a case-sensitive substring of a second, or
            // a case-insensitive substring of an optional third field. For example, query "Ab"
            // matches a value "xaBc" through the lowercase test. Every record must carry the first
            // two fields, or requireNonNull throws. Both branches reuse an existing adapter, and
            // each update starts a new total computation.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    if (userList.getAdapter() == null)
                        userList.setAdapter(new UserAdapter(users));
                    else ((UserAdapter) userList.getAdapter()).setItems(users);
                    return;
                }
                ArrayList<HashMap<String, Object>> items = new ArrayList<>();
                for (HashMap<String, Object> user : users) {
                    if (Objects.requireNonNull(user.get(StringDecoder.decode("")))
                            .toString().toLowerCase().contains(
                                    s.toString().toLowerCase()
                            ) || Objects.requireNonNull(user.get(StringDecoder.decode("")))
                            .toString().contains(s.toString())
                            || (user.containsKey(StringDecoder.decode(""))
                            && Objects.requireNonNull(user.get(StringDecoder.decode("")))
                            .toString().toLowerCase().contains(
                                    s.toString().toLowerCase())
                    )) items.add(user);
                }
                if (userList.getAdapter() == null) userList.setAdapter(new UserAdapter(items));
                else ((UserAdapter) userList.getAdapter()).setItems(items);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls this on a background thread, so the toast is posted to the UI
                // thread, and it is skipped once the fragment is detached.
                if (getActivity() != null) requireActivity().runOnUiThread(() -> showNetworkError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-success status closes the response and shows a fixed failure toast without
                // touching the current list.
                if (!response.isSuccessful()) {
                    response.close();
                    if (getActivity() != null) requireActivity().runOnUiThread(() -> showFailure());
                    return;
                }
                try {
                    // Each top-level value of the returned JSON object, taken as text, is parsed
                    // by Gson into a map, and only maps whose field equals the argument string are
                    // kept. Gson reads JSON numbers into these maps as Double. An empty object
                    // makes names() return null, so requireNonNull throws and the catch shows the
                    // error toast instead of an empty list.
                    String username = requireArguments().getString(StringDecoder.decode(""));
                    ResponseBody body = Objects.requireNonNull(response.body());
                    String str = body.string();

                    JSONObject object = new JSONObject(str);
                    JSONArray keys = Objects.requireNonNull(object.names());
                    ArrayList<HashMap<String, Object>> fetched = new ArrayList<>();
                    for (int j = 0; j < keys.length(); j++) {
                        String json = object.getString(keys.getString(j));
                        HashMap<String, Object> map = new Gson().fromJson(json, HashMap.class);
                        if (map.containsKey(StringDecoder.decode("")) && username.equals(map.get(StringDecoder.decode("")))) {
                            fetched.add(map);
                        }
                    }
                    // If the fragment detached while parsing, the result is dropped rather than
                    // posted to a missing activity.
                    if (getActivity() == null) return;
                    requireActivity().runOnUiThread(() -> refreshList(fetched));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null) requireActivity().runOnUiThread(() -> showParseError(e));
                }
            }

            private void refreshList(ArrayList<HashMap<String, Object>> fetched) {
                users.clear();
                users.addAll(fetched);
                // Setting the field to its own text fires onTextChanged, which reapplies the
                // current query to the new users and refreshes the adapter and totals in one path.
                filterInput.setText(filterInput.getText().toString());
                // The spinner is hidden only here, so after a failure it stays visible until a
                // later fetch succeeds.
                progressBar.setVisibility(View.GONE);
            }

            private void showParseError(Exception e) {
                UiUtils.showToastOnUi(requireActivity(), StringDecoder.decode("") + e);
            }

            private void showFailure() {
                UiUtils.showToastOnUi(requireActivity(), StringDecoder.decode(""));
            }

            private void showNetworkError(IOException e) {
                UiUtils.showToastOnUi(requireActivity(), StringDecoder.decode("") + e.getMessage());
            }
        };

        // The URL is a string resource plus one path segment and two query parameters; the second
        // wraps an argument value between fixed strings. The builder is kept so the receiver can
        // rebuild the same URL.
        HttpUrl.Builder params = Objects.requireNonNull(HttpUrl.parse(getString(R.string.firebase_database_url))).newBuilder();
        params.addPathSegment(StringDecoder.decode(""));
        params.addQueryParameter(StringDecoder.decode(""), StringDecoder.decode(""));
        params.addQueryParameter(StringDecoder.decode(""), StringDecoder.decode("") + requireArguments().getString(StringDecoder.decode("")) + StringDecoder.decode(""));

        // The request is sent only when the arguments contain this key; otherwise the list stays
        // empty until a refresh broadcast.
        if (requireArguments().containsKey(StringDecoder.decode(""))) {
            Log.d(StringDecoder.decode(""), params.build().toString());
            call = LaunchActivity.httpClient.newCall(new Request.Builder().url(params.build().toString()).build());
            call.enqueue(callback);
        }

        // Each matching local broadcast shows the spinner again and sends the same query, storing
        // the new call in the field that onDestroyView cancels. It returns early when the fragment
        // is detached or the argument is absent.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() == null) return;
                if (!requireArguments().containsKey(StringDecoder.decode("")))
                    return;
                progressBar.setVisibility(View.VISIBLE);
                Log.d(StringDecoder.decode(""), params.build().toString());
                call = LaunchActivity.httpClient.newCall(new Request.Builder().url(params.build().toString()).build());
                call.enqueue(callback);
            }
        };
        // Registered with the activity's LocalBroadcastManager and paired with the unregister call
        // in onDestroyView.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(refreshReceiver, new IntentFilter(StringDecoder.decode("")));
    }

    private void resetTotal() {
        totalText.setText(StringDecoder.decode(""));
    }

    /**
     * Formats the sum with a fixed DecimalFormat pattern and builds the count line as HTML, with
     * the accent colour inserted as a number.
     */
    private void showTotal(double total, ArrayList<HashMap<String, Object>> items) {
        DecimalFormat formatter = new DecimalFormat(StringDecoder.decode(""));
        totalText.setText(formatter.format(total));
        countText.setText(Html.fromHtml(StringDecoder.decode("") +
                ContextCompat.getColor(requireActivity(), R.color.colorAccent) + StringDecoder.decode("") + items.size() + StringDecoder.decode(""))
        );
    }

    /**
     * Used when no total can be shown: it sets the total field to fixed text and shows only the
     * item count.
     */
    private void showCount(ArrayList<HashMap<String, Object>> finalItems) {
        totalText.setText(StringDecoder.decode(""));
        countText.setText(Html.fromHtml(StringDecoder.decode("") +
                ContextCompat.getColor(requireActivity(), R.color.colorAccent) + StringDecoder.decode("") + finalItems.size() + StringDecoder.decode(""))
        );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshReceiver != null)
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(refreshReceiver);
        // Cancelling the pending call stops its callback from updating views that no longer exist.
        if (call != null)
            call.cancel();
    }

    @Override
    public void onStart() {
        // The dialog window exists by onStart, so it is stretched to fill the screen here rather
        // than in onCreate.
        super.onStart();
        //noinspection ConstantConditions
        Objects.requireNonNull(getDialog()).getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * Runs on the adapter's background threads; synchronized so two computations on this fragment
     * never overlap. It copies the list first, so later changes to the caller's list don't affect
     * the sum. An empty list shows only the count. Otherwise it parses one field of every item as
     * a double and adds them up: values 10.5 and 4 give 14.5, which showTotal then formats. A
     * missing or non-numeric field in any item aborts the sum, and only the count is shown.
     */
    @SuppressLint({"", "ResourceType"})
    public synchronized void updateTotal(ArrayList<HashMap<String, Object>> items) {
        ArrayList<HashMap<String, Object>> finalItems = new ArrayList<>(items);
        final double[] total = {0};
        if (finalItems.size() == 0) {
            if (getActivity() != null) requireActivity().runOnUiThread(() -> showCount(finalItems));
            return;
        }
        try {
            // requireActivity throws when the fragment is detached, and that exception is
            // swallowed so the sum can still run.
            requireActivity().runOnUiThread(this::resetTotal);
        } catch (Exception ignored) {
        }
        // j walks from the last index downward while i counts the items, so each item is read
        // once, in reverse order.
        double j = finalItems.size() - 1;
        try {
            int i = 0;
            while (i < finalItems.size()) {
                total[0] += Double.parseDouble(Objects.requireNonNull(finalItems.get((int) j).get(StringDecoder.decode(""))).toString());
                i++;
                j--;
            }
            requireActivity().runOnUiThread(() -> showTotal(total[0], finalItems));
        } catch (Exception ignored) {
            if (getActivity() != null) requireActivity().runOnUiThread(() -> showCount(finalItems));
        }
    }

    /**
     * Keeps a reference to the list it is given, not a copy. Construction and each setItems start
     * a thread that recomputes the count and total for that list.
     */
    public class UserAdapter extends BaseAdapter {
        ArrayList<HashMap<String, Object>> items;

        public UserAdapter(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
            // The total is computed off the UI thread; updateTotal posts the result back to the UI
            // thread itself.
            new Thread(() -> computeTotals(items)).start();
        }

        private void computeTotals(ArrayList<HashMap<String, Object>> items) {
            UserListDialog.this.updateTotal(items);
        }

        public void setItems(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
            // Notifying first redraws the rows straight away, before the total thread starts.
            UserAdapter.this.notifyDataSetChanged();
            new Thread(() -> computeTotalsAsync(items)).start();
        }

        private void computeTotalsAsync(ArrayList<HashMap<String, Object>> items) {
            UserListDialog.this.updateTotal(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public HashMap<String, Object> getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses convertView when given. Each field is set inside its own try, so a missing or
         * null value skips only that view's update and the rest of the row still fills in.
         */
        @SuppressLint({"", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            if (convertView == null)
                convertView = inflater.inflate(R.layout.user_view, null);
            LinearLayout buttonHolder = convertView.findViewById(R.id.buttonHolder);
            TextView number, name, level, balance, stockBalance, custClass;
            ImageView manageBalBtn;

            number = convertView.findViewById(R.id.number);
            name = convertView.findViewById(R.id.name);
            custClass = convertView.findViewById(R.id.custClass);
            level = convertView.findViewById(R.id.level);
            balance = convertView.findViewById(R.id.bal);
            stockBalance = convertView.findViewById(R.id.stockBal);
            manageBalBtn = convertView.findViewById(R.id.manage_balance);

            try {
                name.setText(Objects.requireNonNull(items.get(position).get(StringDecoder.decode(""))).toString());
                number.setText(Objects.requireNonNull(items.get(position).get(StringDecoder.decode(""))).toString());
                balance.setText(Objects.requireNonNull(items.get(position).get(StringDecoder.decode(""))).toString());
            } catch (Exception ignored) {
            }

            try {
                // The name keeps the default colours when a field equals a fixed value; any other
                // value shows it grey (0xff616161).
                if (Objects.requireNonNull(items.get(position).get(StringDecoder.decode(""))).toString().equals(StringDecoder.decode("")))
                    name.setTextColor(UserListDialog.this.defaultTextColors);
                else name.setTextColor(0xff616161);
            } catch (Exception ignored) {
            }

            try {
                // Shows a prefix plus the value when the field is present and non-empty; otherwise
                // it shows fixed text.
                custClass.setText(items.get(position).containsKey(StringDecoder.decode(""))
                        && !Objects.requireNonNull(items.get(position).get(StringDecoder.decode(""))).toString().equals("")
                        ? StringDecoder.decode("")
                        + Objects.requireNonNull(items.get(position).get(StringDecoder.decode(""))).toString()
                        : StringDecoder.decode(""));
            } catch (Exception ignored) {
            }
            try {
                level.setText(StringDecoder.decode("") + Objects.requireNonNull(items.get(position).get(StringDecoder.decode(""))).toString());
            } catch (Exception ignored) {
            }
            try {
                // The stock balance row appears only for a non-empty value, and a missing field
                // hides it through the catch.
                if (!Objects.requireNonNull(items.get(position).get(StringDecoder.decode(""))).toString().equals("")) {
                    stockBalance.setText(StringDecoder.decode("")
                            + Objects.requireNonNull(items.get(position).get(StringDecoder.decode(""))).toString());
                    stockBalance.setVisibility(View.VISIBLE);
                } else stockBalance.setVisibility(View.GONE);
            } catch (Exception e) {
                stockBalance.setVisibility(View.GONE);
            }

            buttonHolder.setVisibility(View.VISIBLE);

            // The manage button shows only when a session field equals a fixed value. If the
            // session lacks that field, requireNonNull throws out of getView.
            if (Objects.requireNonNull(LaunchActivity.sessionData.get(StringDecoder.decode(""))).toString().equals(StringDecoder.decode(""))) {
                manageBalBtn.setVisibility(View.VISIBLE);
            } else manageBalBtn.setVisibility(View.GONE);

            // The lambda captures this row's position, so a click opens details for the row the
            // view is currently bound to.
            manageBalBtn.setOnClickListener(view -> openDetails(position, view));
            return convertView;
        }

        /**
         * Strips a fixed substring from the row's field and passes the result, together with an
         * argument of this dialog, to a new BalanceTransferDialog shown on the activity's fragment
         * manager.
         */
        private void openDetails(int position, View view) {
            BalanceTransferDialog dialog = new BalanceTransferDialog();
            Bundle bundle = new Bundle();
            String num = Objects.requireNonNull(items.get(position).get(StringDecoder.decode(""))).toString().replace(StringDecoder.decode(""), "");
            bundle.putString(StringDecoder.decode(""), num);
            bundle.putString(StringDecoder.decode(""), requireArguments().getString(StringDecoder.decode("")));
            dialog.setArguments(bundle);
            dialog.show(requireActivity().getSupportFragmentManager(), "");
        }
    }
}
