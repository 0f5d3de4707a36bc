/*
 * Shows a full-screen dialog that cannot be cancelled by back or outside taps, fetches offer
 * records from the server with OkHttp, filters them by an operator picked in a hidden spinner, and
 * lays them out two per row. Selecting a tab calls loadOffers; when the arguments lack the checked
 * key, the fixed fourth tab is loaded instead. loadOffers cancels any earlier call and enqueues a
 * new one on a shared callback, which parses JSON on the network thread and posts results to the
 * UI thread. applyOffers keeps only the latest call's records, and filterOffers hands a filtered
 * copy to the adapter. Tapping an offer either starts the recharge screen with extras or fills the
 * host MobileRechargeActivity, then closes the dialog.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.dtuserapp.MobileRechargeActivity;
import sam.technology.dtuserapp.SamApplication;
import sam.technology.mytcomuserapp.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.HttpUrl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OfferDialogFragment extends DialogFragment {
    /**
     * Unfiltered offers from the latest accepted response; cleared when each load starts and
     * refilled by applyOffers, while the adapter is always given a separate filtered list.
     */
    private final ArrayList<UserRecord> offers = new ArrayList<>();
    private TabLayout tabLayout;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private Spinner operatorSpinner;
    /**
     * True when the fragment arguments contain the checked key; decides between tab mode and the
     * fixed tab, and what an offer tap does.
     */
    private boolean fromRecharge = false;
    /**
     * Index reused by onRefresh; loadOffers maps 0 to 3 onto offer types.
     */
    private int selectedTab = 0;
    /**
     * One callback shared by every request; it is built in initViews, so loadOffers must not run
     * before initViews.
     */
    Callback offersCallback;
    /**
     * Most recent request; applyOffers compares against it to drop superseded results, and it is
     * cancelled on reload and in onDestroyView.
     */
    Call activeCall;

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause means the dialog never outlives the host leaving the
        // foreground.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Turns a missing dialog into an immediate NullPointerException instead of a failure
        // inside the window call.
        Objects.requireNonNull(dialog);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Stretches the window to fill the screen in both directions.
        dialog.getWindow().setLayout(width, height);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // normal style with the AppCompat alert dialog theme
        setStyle(STYLE_NORMAL, R.style.AlertDialog_AppCompat);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.offer_dialog_fragment, container, false);
        // Back presses and outside taps are ignored; the close button, an offer tap or onPause
        // close it.
        setCancelable(false);

        // The null check is needed because requireArguments throws when no arguments were set.
        fromRecharge = (getArguments() != null && requireArguments().containsKey(StringDecoder.decode("")));

        // initViews must run first: setupContent may call loadOffers, which uses progressBar,
        // swipeRefresh and offersCallback assigned there.
        initViews(view);
        setupContent();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops a late callback from touching views that no longer exist; onFailure
        // ignores cancelled calls.
        if(activeCall != null) {
            activeCall.cancel();
        }
    }

    private void initViews(View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        ImageView close = view.findViewById(R.id.close);
        final TextView selectedOperatorLabel = view.findViewById(R.id.selectedOperatorLabel);
        // Created in code in dialog mode and used only as a picker, opened by the filter button or
        // automatically in recharge mode.
        operatorSpinner = new Spinner(requireActivity(), Spinner.MODE_DIALOG);
        FloatingActionButton filterOffersFab = view.findViewById(R.id.filterOffersFab);

        // to disable sound effects for this spinner
        operatorSpinner.setSoundEffectsEnabled(false);
        // It stays invisible; only its selection dialog is ever seen.
        operatorSpinner.setVisibility(View.INVISIBLE);
        // attach operatorSpinner to the root view
        ((ViewGroup) view.getRootView()).addView(operatorSpinner);

        filterOffersFab.setOnClickListener(this::onFilterClick);

        // OkHttp runs these methods on a background thread, so each view change is posted with
        // runOnUiThread, and each path returns early if the fragment is detached.
        offersCallback = new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // A cancelled call reports an IOException here; it is dropped because cancelling
                // only happens on reload or view destruction.
                if (getActivity() == null || call.isCanceled()) {
                    return;
                }

                requireActivity().runOnUiThread(() -> showIoError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-success status shows an error and leaves the body unread.
                if (!response.isSuccessful()) {
                    if (getActivity() == null) {
                        return;
                    }
                    requireActivity().runOnUiThread(this::showResponseError);

                } else {
                    try {
                        // string() reads the whole body; a missing body becomes an exception that
                        // the catch below reports as a parse error.
                        ResponseBody responseBody = Objects.requireNonNull(response.body());
                        String responseString = responseBody.string();
                        Gson parser = new Gson();
                        // The anonymous TypeToken subclass keeps the generic type so Gson builds a
                        // list of maps; JSON numbers inside those maps come back as Double.
                        TypeToken<ArrayList<HashMap<String, Object>>> offerListType =
                                new TypeToken<ArrayList<HashMap<String, Object>>>() {
                                };

                        // Gson returns null for an empty body, so the loop below then throws and
                        // the catch shows a parse error.
                        ArrayList<HashMap<String, Object>> data = parser.fromJson(responseString, offerListType.getType());

                        ArrayList<UserRecord> loaded = new ArrayList<>();
                        // Parsing and filtering stay on the network thread so the UI thread only
                        // swaps lists.
                        for (HashMap<String, Object> map : data) {
                            UserRecord offer = (new UserRecord()).fromMap(map);
                            // Records whose isManageable() is true are skipped; e.g. 5 maps with 2
                            // such records yield 3 offers.
                            if (offer.isManageable()) {
                                continue;
                            }
                            loaded.add(offer);
                        }

                        if (getActivity() == null) {
                            return;
                        }
                        // The call is passed along so applyOffers can tell whether a newer request
                        // has replaced it.
                        requireActivity().runOnUiThread(() -> applyOffers(call, loaded));
                    } catch (final Exception exception) {
                        if (getActivity() == null) {
                            return;
                        }
                        requireActivity().runOnUiThread(() -> showParseError(exception));
                    }

                }
            }

            private void applyOffers(Call call, ArrayList<UserRecord> loaded) {
                // Drops results from a call that a later loadOffers replaced; e.g. after switching
                // tabs twice quickly, only the last tab's response is applied.
                if (call != activeCall) {
                    return;
                }
                offers.clear();
                offers.addAll(loaded);
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                // filterOffers posts the filtered copy again, so the grid changes on a following
                // UI frame.
                filterOffers();
            }

            // Each error helper shows a toast and resets both loading indicators, leaving the
            // adapter's previous list on screen even though offers was already cleared by
            // loadOffers.
            private void showIoError(IOException e) {
                UiUtils.showToastOnUi(requireActivity(), StringDecoder.decode("") + e.getMessage());
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }

            private void showResponseError() {
                UiUtils.showToastOnUi(requireActivity(), StringDecoder.decode(""));
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }

            private void showParseError(Exception exception) {
                UiUtils.showToastOnUi(requireActivity(), StringDecoder.decode("") + exception);
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }
        };

        // Choosing an operator updates the label from the adapter title and re-filters the loaded
        // offers without a new request.
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedOperatorLabel.setText(((OperatorAdapter) operatorSpinner.getAdapter()).getTitle(position));
                filterOffers();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Only a change of tab reloads; reselecting the current tab does nothing, while
        // pull-to-refresh reloads the same tab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Stored so onRefresh reloads whichever tab is on screen.
                selectedTab = tab.getPosition();
                loadOffers(selectedTab);
            }
        });

        swipeRefresh.setOnRefreshListener(this::onRefresh);
        close.setOnClickListener(this::onCloseClick);
    }

    private void setupContent() {
        // Two cells per row.
        recyclerView.setLayoutManager(new GridLayoutManager(requireActivity(), 2));

        if (fromRecharge) {
            // one tab per offer type
            tabLayout.addTab(tabLayout.newTab().setText(StringDecoder.decode("")));
            tabLayout.addTab(tabLayout.newTab().setText(StringDecoder.decode("")));
            tabLayout.addTab(tabLayout.newTab().setText(StringDecoder.decode("")));
            tabLayout.addTab(tabLayout.newTab().setText(StringDecoder.decode("")));
        } else {
            // hide the tab bar and load the fourth tab's offers only
            tabLayout.setVisibility(View.GONE);

            // Index 3 maps to OfferType.a in loadOffers.
            selectedTab = 3;
            loadOffers(selectedTab);
        }

        // setup operator spinner
        ArrayList<HashMap<String, Object>> operators = new ArrayList<>();

        // Entry at position 0 carries no operator type; filterOffers treats position 0 as matching
        // every offer.
        HashMap<String, Object> allOperators = new HashMap<>();
        allOperators.put(StringDecoder.decode(""), StringDecoder.decode(""));
        allOperators.put(StringDecoder.decode(""), R.drawable.ic_sale);
        operators.add(allOperators);

        // Each later entry holds a label, an icon resource and an OperatorType, at positions 1 to
        // 5 in the order c, f, g, h, i; onOfferClick uses the same order when it maps levels to 1
        // to 5.
        HashMap<String, Object> tcomOperator = new HashMap<>();
        tcomOperator.put(StringDecoder.decode(""), OperatorType.c.label());
        tcomOperator.put(StringDecoder.decode(""), R.drawable.operator_gp);
        tcomOperator.put(StringDecoder.decode(""), OperatorType.c);
        operators.add(tcomOperator);

        HashMap<String, Object> banglaOperator = new HashMap<>();
        banglaOperator.put(StringDecoder.decode(""), OperatorType.f.label());
        banglaOperator.put(StringDecoder.decode(""), R.drawable.operator_bl);
        banglaOperator.put(StringDecoder.decode(""), OperatorType.f);
        operators.add(banglaOperator);

        HashMap<String, Object> robiOperator = new HashMap<>();
        robiOperator.put(StringDecoder.decode(""), OperatorType.g.label());
        robiOperator.put(StringDecoder.decode(""), R.drawable.operator_robi);
        robiOperator.put(StringDecoder.decode(""), OperatorType.g);
        operators.add(robiOperator);

        HashMap<String, Object> airtelOperator = new HashMap<>();
        airtelOperator.put(StringDecoder.decode(""), OperatorType.h.label());
        airtelOperator.put(StringDecoder.decode(""), R.drawable.operator_airtel);
        airtelOperator.put(StringDecoder.decode(""), OperatorType.h);
        operators.add(airtelOperator);

        HashMap<String, Object> teleTalkOperator = new HashMap<>();
        teleTalkOperator.put(StringDecoder.decode(""), OperatorType.i.label());
        teleTalkOperator.put(StringDecoder.decode(""), R.drawable.operator_teletalk);
        teleTalkOperator.put(StringDecoder.decode(""), OperatorType.i);
        operators.add(teleTalkOperator);

        operatorSpinner.setAdapter(new OperatorAdapter(requireActivity(), operators));

        if (!fromRecharge) {
            // The cast requires the host to be MobileRechargeActivity whenever fromRecharge is
            // false.
            int selectedOperator = ((MobileRechargeActivity) requireActivity()).operatorSpinner.getSelectedItemPosition();
            // Mirrors the host's operator choice: position 6 becomes 1, anything above 6 becomes
            // 0, and 0 to 5 stay as is; e.g. 3 stays 3, 7 becomes 0. The selection fires
            // onItemSelected, which filters.
            operatorSpinner.setSelection(selectedOperator == 6 ? 1 : (selectedOperator > 5 ? 0 : selectedOperator));
        } else {
            // Opens the operator picker 100 ms after setup returns, so the user chooses an
            // operator right away.
            new Handler().postDelayed(this::openOperatorSpinner, 100);
        }

        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        // Starts with an empty adapter, so showOffers normally takes the setOffers branch.
        recyclerView.setAdapter(new OfferAdapter(new ArrayList<>()));
    }

    /**
     * Reuses the adapter when one is set, replacing its list and redrawing every cell.
     */
    private void showOffers(ArrayList<UserRecord> offers) {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new OfferAdapter(offers));
        } else {
            ((OfferAdapter) recyclerView.getAdapter()).setOffers(offers);
        }
    }

    private void onFilterClick(View source) {
        operatorSpinner.performClick();
    }

    private void onRefresh() {
        loadOffers(selectedTab);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void openOperatorSpinner() {
        operatorSpinner.performClick();
    }

    /**
     * Builds a new list instead of editing offers, so the adapter never shares the list that
     * loadOffers clears. Position 0 keeps every offer; any other position keeps offers whose
     * getLevel() equals the OperatorType named by that entry's code, e.g. position 2 keeps only
     * level f.
     */
    private synchronized void filterOffers() {
        ArrayList<UserRecord> list = new ArrayList<>();
        for (UserRecord offer : offers) {
            if (operatorSpinner.getSelectedItemPosition() == 0 ||
                    OperatorType.valueOf(((OperatorAdapter) operatorSpinner.getAdapter()).getCode(operatorSpinner.getSelectedItemPosition())) == offer.getLevel()) {
                list.add(offer);
            }
        }

        // Skips the update when the fragment has been detached.
        if (getActivity() == null) {
            return;
        }

        requireActivity().runOnUiThread(() -> showOffers(list));
    }

    private void loadOffers(int requestedTab) {
        // Fails fast if the configured server URL does not parse.
        HttpUrl serverUrl = HttpUrl.parse(SamApplication.getServerUrl());
        Objects.requireNonNull(serverUrl);
        HttpUrl.Builder urlBuilder = serverUrl.newBuilder();

        // The path is the server base plus the project id and one fixed segment.
        urlBuilder.addPathSegment(getString(R.string.project_id));
        urlBuilder.addPathSegment(StringDecoder.decode(""));
        // Cleared up front so a filter during the load cannot show offers from the previous tab.
        offers.clear();
        progressBar.setVisibility(View.VISIBLE);

        // Tabs 0, 1, 2 and 3 send OfferType b, c, d and a as the single query value; any other
        // index sends no such parameter.
        switch (requestedTab) {
            case 0:
                urlBuilder.addQueryParameter(StringDecoder.decode(""), OfferType.b.name());
                break;
            case 1:
                urlBuilder.addQueryParameter(StringDecoder.decode(""), OfferType.c.name());
                break;
            case 2:
                urlBuilder.addQueryParameter(StringDecoder.decode(""), OfferType.d.name());
                break;
            case 3:
                urlBuilder.addQueryParameter(StringDecoder.decode(""), OfferType.a.name());
                break;
        }

        Log.d(StringDecoder.decode(""), urlBuilder.build().toString());

        // Only one request is kept in flight; the old one is cancelled before activeCall is
        // replaced.
        if (activeCall != null) {
            activeCall.cancel();
        }
        activeCall = LaunchActivity.httpClient.newCall((new Request.Builder())
                .url(urlBuilder.build().toString())
                .build());
        activeCall.enqueue(offersCallback);
    }

    /**
     * Grid adapter over the list it is handed; as an inner class it reads fromRecharge and calls
     * requireActivity and dismiss on the enclosing fragment.
     */
    @SuppressLint("NotifyDataSetChanged")
    public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.OfferViewHolder> {
        ArrayList<UserRecord> offers;

        public OfferAdapter(ArrayList<UserRecord> offers) {
            this.offers = offers;
        }

        /**
         * Balance minus stock balance as text; e.g. balance 100 and stock balance 95 give 5.
         */
        private String formatDifference(UserRecord offer) {
            return String.valueOf(offer.getBalance() - offer.getStockBalance());
        }

        /**
         * Either hands the offer to a new recharge screen or fills the host's form, then dismisses
         * the dialog.
         */
        private void onOfferClick(int position, View v) {
            // create input for recharge offers
            final String offerDetails = (offers.get(position).getLevel() +
                    StringDecoder.decode("") +
                    (offers.get(position).getCustClass() == OfferType.d ? offers.get(position).getBalance() : offers.get(position).getStockBalance()) +
                    StringDecoder.decode("") +
                    offers.get(position).getNumber());

            // launch recharge activity with selected offer
            if (fromRecharge) {
                Intent in = new Intent();

                in.setClass(requireContext().getApplicationContext(), MobileRechargeActivity.class);

                // The amount is the balance rounded to a whole number, e.g. 49.6 becomes 50.
                in.putExtra(StringDecoder.decode(""), String.valueOf(Math.round(offers.get(position).getBalance())));

                // Levels c, f, g, h and i map to 1 to 5, matching the operator list order; any
                // other level adds no operator extra.
                switch (offers.get(position).getLevel()) {
                    case c:
                        in.putExtra(StringDecoder.decode(""), 1);
                        break;
                    case f:
                        in.putExtra(StringDecoder.decode(""), 2);
                        break;
                    case g:
                        in.putExtra(StringDecoder.decode(""), 3);
                        break;
                    case h:
                        in.putExtra(StringDecoder.decode(""), 4);
                        break;
                    case i:
                        in.putExtra(StringDecoder.decode(""), 5);
                        break;
                }

                // Type a offers get only a marker extra; other types also carry the joined details
                // and the offer name.
                if (!offers.get(position).getCustClass().equals(OfferType.a)) {
                    in.putExtra(StringDecoder.decode(""), StringDecoder.decode(""));
                    in.putExtra(StringDecoder.decode(""), offerDetails);
                    in.putExtra(StringDecoder.decode(""), offers.get(position).getName());
                } else {
                    in.putExtra(StringDecoder.decode(""), StringDecoder.decode(""));
                }

                startActivity(in);
            } else {
                ((MobileRechargeActivity) requireActivity()).moneyAmountInput.setText(String.valueOf(Math.round(offers.get(position).getBalance())));

                // Same level-to-position mapping, applied to the host's own operator spinner,
                // after the rounded balance is written into its amount field.
                switch (offers.get(position).getLevel()) {
                    case c:
                        ((MobileRechargeActivity) requireActivity()).operatorSpinner.setSelection(1);
                        break;
                    case f:
                        ((MobileRechargeActivity) requireActivity()).operatorSpinner.setSelection(2);
                        break;
                    case g:
                        ((MobileRechargeActivity) requireActivity()).operatorSpinner.setSelection(3);
                        break;
                    case h:
                        ((MobileRechargeActivity) requireActivity()).operatorSpinner.setSelection(4);
                        break;
                    case i:
                        ((MobileRechargeActivity) requireActivity()).operatorSpinner.setSelection(5);
                        break;
                }
            }

            // Runs after either branch, so every offer tap closes the dialog.
            dismiss();
        }

        @Override
        public int getItemCount() {
            return offers.size();
        }

        @Override
        public void onBindViewHolder(OfferAdapter.OfferViewHolder holder, int position) {
            final View itemView = holder.itemView;
            final LinearLayout viewBox;

            viewBox = itemView.findViewById(R.id.viewBox);
            final TextView details = itemView.findViewById(R.id.details);
            final TextView amount = itemView.findViewById(R.id.amount);
            final TextView commissionAmount = itemView.findViewById(R.id.commissionAmount);
            final CircleImageView operatorIcon = itemView.findViewById(R.id.operatorIcon);

            details.setText(offers.get(position).getNumber());

            // The icon is chosen from the level's enum name.
            operatorIcon.setImageDrawable(OperatorUtils.operatorIcon(
                    requireContext(),
                    offers.get(position).getLevel().name(),
                    false));

            String amountText = "";
            double offerAmount = 0.00f;
            // Type a shows only the balance with no commission; type d shows the stock balance as
            // commission and the balance as the price; any other type shows the difference as
            // commission and the stock balance after a regular-then-sell prefix.
            if (offers.get(position).getCustClass() == OfferType.a) {
                commissionAmount.setVisibility(View.GONE);

                amountText = getString(R.string.drive_reguar_amount);
                offerAmount = offers.get(position).getBalance();
            } else if (offers.get(position).getCustClass() != OfferType.d) {
                commissionAmount.setVisibility(View.VISIBLE);

                // E.g. balance 100 and stock balance 95 show a commission of 5, with 100 in the
                // prefix and 95 as the amount.
                commissionAmount.setText(getString(R.string.offer_commission).concat(formatDifference(offers.get(position))));

                amountText = getString(R.string.drive_reguar_amount)
                        .concat(String.valueOf(offers.get(position).getBalance())).concat(StringDecoder.decode(""))
                        .concat(getString(R.string.drive_sell_amount));
                offerAmount = offers.get(position).getStockBalance();
            } else {
                commissionAmount.setVisibility(View.VISIBLE);

                commissionAmount.setText(getString(R.string.offer_commission).concat(String.valueOf(offers.get(position).getStockBalance())));

                amountText = getString(R.string.offer_price);
                offerAmount = offers.get(position).getBalance();
            }
            amount.setText(amountText.concat(String.valueOf(offerAmount)));
            // Selecting the TextView lets long text scroll as a marquee when its layout uses
            // marquee ellipsizing.
            amount.setSelected(true);

            // The position captured at bind time is the index onOfferClick reads from offers.
            viewBox.setOnClickListener((v) -> onOfferClick(position, v));
        }

        @Override
        public OfferAdapter.OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = requireActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.offer_view, parent, false);

            // Cells fill the column width and size their height to content.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return new OfferViewHolder(view);
        }

        /**
         * Keeps the given list reference without copying it and redraws every cell.
         */
        public void setOffers(ArrayList<UserRecord> offers) {
            this.offers = offers;
            notifyDataSetChanged();
        }

        public class OfferViewHolder extends RecyclerView.ViewHolder {

            /**
             * Holder only wraps the item view; onBindViewHolder finds the children itself.
             */
            public OfferViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
