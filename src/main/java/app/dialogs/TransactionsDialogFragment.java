/*
 * Shows a full-screen list of bills fetched from the server, either for today or for a chosen date
 * range, and lets the user narrow them by status, operator type, operator option and free text.
 * fetchTransactions enqueues an OkHttp request whose callback parses the JSON array into Bill
 * objects, replaces the shared transactions list under the fragment's monitor, and then re-sets
 * the filter text. That fires the TextWatcher, which runs filterTransactions on a new thread and
 * posts the filtered copy to TransactionAdapter. Outside history mode, the adapter recomputes the
 * count and payable total on a background thread. Views must be bound in onCreateView before
 * onViewCreated wires listeners and calls populateFilters.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.dtuserapp.SamApplication;
import sam.technology.mytcomuserapp.R;

import androidx.core.content.ContextCompat;
import com.google.gson.Gson;
import okhttp3.HttpUrl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import com.google.gson.reflect.TypeToken;

public class TransactionsDialogFragment extends DialogFragment {
    /**
     * Static so the nested static DatePickerFragment can read it. onFromClick and onToClick set it
     * before the picker is shown, and both picker callbacks compare it with a decoded key to
     * decide which end of the range is being edited.
     */
    private static String pickerTarget;
    /**
     * Start of the date range. Being static, it outlives one fragment instance and is restored
     * onto fromButton in populateFilters. A tab 1 fetch sends it as start-of-day epoch millis in
     * the system zone.
     */
    private static LocalDate fromDate;
    /**
     * End of the date range, handled like fromDate; onSyncDateClick only fetches when it is
     * strictly after fromDate.
     */
    private static LocalDate toDate;
    /**
     * Static button references let DatePickerFragment.onDateSet write the picked date as button
     * text; onCreateView reassigns them on every inflate.
     */
    private static MaterialButton fromButton;
    private static MaterialButton toButton;
    /**
     * Built once in onViewCreated and reused by every request that fetchTransactions enqueues.
     */
    Callback transactionCallback;
    /**
     * Most recently enqueued request; each fetch overwrites it, and onDestroyView cancels it.
     */
    Call transactionCall;
    /**
     * Unfiltered result of the latest fetch. The callback replaces it while holding the fragment
     * monitor, refresh, tab change and date sync clear it, and filterTransactions reads it on a
     * worker thread. The adapter only ever receives copies of it.
     */
    private final ArrayList<Bill> transactions = new ArrayList<>();
    /**
     * Operator types the type filter accepts. It is rebuilt on each type spinner selection and
     * checked with contains against OperatorType.ofCode of each bill's operator.
     */
    private final ArrayList<OperatorType> selectedTypes = new ArrayList<>();
    /**
     * 0 for the first tab and 1 for the date-range tab, matching the two cases handled in
     * fetchTransactions.
     */
    private int selectedTab = 0;
    /**
     * Turned on in onViewCreated when a decoded argument key is present. It switches the type
     * list, hides the status filter, totals and per-row status card, and changes which query
     * parameter carries accountId.
     */
    private boolean historyMode = false;
    /**
     * The six flags mirror the operator radio buttons and are refreshed together in
     * onOperatorChanged; while this one is true, filterTransactions ignores the other five.
     */
    private boolean filterAllOperators = true;
    private boolean filterPrepaid = false;
    private boolean filterPostpaid = false;
    private boolean filterPower = false;
    private boolean filterAllExcDrive = false;
    private boolean filterDrive = false;
    /**
     * Read from the fragment arguments. It is sent as a query parameter, and in history mode it is
     * compared with each row's name.
     */
    private String accountId;
    private FloatingActionButton filterFab;
    private TabLayout tabLayout;
    private LinearLayout dateLayout;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView transactionList;
    private TextView titleText;
    private TextView totalText;
    private EditText filterEdit;
    private Spinner typeSpinner;
    private Spinner statusSpinner;
    private RadioGroup typeGroup;
    private LinearLayout statusHolder;
    /**
     * Filter layout inflated apart from the main view and hosted in an AlertDialog;
     * showFilterDialog detaches it from any earlier parent before reuse, since a view can have
     * only one parent.
     */
    private View filterView;
    private AlertDialog.Builder dialogBuilder;
    private ProgressBar progressBar;

    /**
     * Opens a DatePickerDialog preset to the stored date for the current target, or to today when
     * that date is null. onDateSet writes the chosen date back into the shared static field and
     * its button label.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Fallback used when the targeted date has not been set yet.
            final Calendar c = Calendar.getInstance();
            boolean fromSelected = pickerTarget.equals(LookupKeys.decode(""));
            boolean toSelected = pickerTarget.equals(LookupKeys.decode(""));
            boolean fromExists = fromSelected && fromDate != null;
            boolean toExists = toSelected && toDate != null;
            final int year = fromExists ? fromDate.getYear() :
                    toExists ? toDate.getYear() :
                            c.get(Calendar.YEAR);
            // LocalDate months run 1 to 12 while DatePickerDialog uses Calendar's 0 to 11, so 1 is
            // subtracted; a stored March (3) opens the picker at month 2.
            final int month = fromExists ? fromDate.getMonthValue() - 1 :
                    toExists ? toDate.getMonthValue() - 1 :
                            c.get(Calendar.MONTH);
            final int day = fromExists ? fromDate.getDayOfMonth() :
                    toExists ? toDate.getDayOfMonth() :
                            c.get(Calendar.DAY_OF_MONTH);
            // The fragment itself is the listener, so onDateSet receives the result.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's 0-based month gets 1 added back, so month 0 becomes LocalDate month 1.
            // Any pickerTarget other than the matched key updates the to date.
            if (pickerTarget.equals(LookupKeys.decode(""))) {
                fromDate = LocalDate.of(year, month + 1, day);
                fromButton.setText(fromDate.toString());
            } else {
                toDate = LocalDate.of(year, month + 1, day);
                toButton.setText(toDate.toString());
            }
        }
    }

    /**
     * Binds Bill rows into tx_view items. It keeps its own list reference, which
     * updateTransactions swaps, and in non-history mode it starts a thread computing totals
     * whenever a list is set.
     */
    public class TransactionAdapter extends RecyclerView.Adapter<TransactionsDialogFragment.TransactionAdapter.ViewHolder> {

        ArrayList<Bill> items;

        public TransactionAdapter(ArrayList<Bill> transactions) {
            this.items = transactions;
            // Totals are computed off the UI thread; updateTotal posts its text back through
            // runOnUiThread.
            if (!historyMode)
                new Thread(() -> loadTotals(transactions)).start();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = requireActivity().getLayoutInflater().inflate(R.layout.tx_view, parent, false);
            // Replaces the inflated layout params so each row spans the list width and wraps its
            // height.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ViewHolder(view);
        }

        @SuppressLint({"ResourceType", ""})
        @Override
        public void onBindViewHolder(ViewHolder holder, final int idx) {
            View view = holder.itemView;

            TextView fromText = view.findViewById(R.id.from);
            TextView timeText = view.findViewById(R.id.time);
            TextView typeText = view.findViewById(R.id.type);
            TextView statusText = view.findViewById(R.id.status);
            TextView codeText = view.findViewById(R.id.code);
            TextView infoText = view.findViewById(R.id.textview3);
            TextView lastBalExtText = view.findViewById(R.id.lastBal);
            TextView oldBalExtText = view.findViewById(R.id.oldBal);
            TextView oldBalSenderApiExtText = view.findViewById(R.id.oldBal_sender_Api);
            TextView lastBalSenderApiExtText = view.findViewById(R.id.lastBal_Sender_Api);

            CircleImageView operator = view.findViewById(R.id.operator);
            CardView status = view.findViewById(R.id.statusCard);

            timeText.setSelected(true);

            // The status card is shown only outside history mode, which is also the only branch
            // that fills statusText.
            status.setVisibility(historyMode ? View.GONE : View.VISIBLE);

            // Any exception while filling these fields is swallowed, leaving the row partly bound;
            // the optional amount lines below still run.
            try {
                fromText.setText(items.get(idx).getName());
                timeText.setText(items.get(idx).getSubtitle());
                typeText.setText(items.get(idx).getAmountHtml());
                codeText.setText(items.get(idx).buildDetailsHtml(requireContext()));
                operator.setImageDrawable(OperatorUtils.operatorIcon(requireContext(), items.get(idx).getOperator(), items.get(idx).isGrouped()));

                if (!historyMode) {
                    // The value from getCurrency is shown as the status and compared with
                    // Constants labels to pick the badge colour; an unmatched value gets the same
                    // grey as the cancelled label.
                    statusText.setText(items.get(idx).getCurrency());
                    if (Constants.SUCCESS.label().equals(items.get(idx).getCurrency()))
                        statusText.setBackgroundColor(0xFF4CAF50);
                    else if (Constants.FAILED.label().equals(items.get(idx).getCurrency()))
                        statusText.setBackgroundColor(0xFFF44336);
                    else if (Constants.CANCELLED.label().equals(items.get(idx).getCurrency()))
                        statusText.setBackgroundColor(0xFF757575);
                    else if (Constants.PENDING.label().equals(items.get(idx).getCurrency()))
                        statusText.setBackgroundColor(0xFFFFA000);
                    else if (Constants.PROCESSING.label().equals(items.get(idx).getCurrency()))
                        statusText.setBackgroundColor(0xFF1976D2);
                    else
                        statusText.setBackgroundColor(0xFF757575);
                } else {
                    // History rows get accent-coloured details and a fixed decoded caption. When
                    // the row's name equals accountId, the name is replaced with a decoded label.
                    codeText.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent));
                    infoText.setText(LookupKeys.decode(""));
                    if (items.get(idx).getName().equals(accountId))
                        fromText.setText(LookupKeys.decode(""));
                }
            } catch (Exception ignored) {
            }

            // Each of the four optional amount lines is hidden when its Bill getter returns null
            // and shown with that text otherwise. Visibility is set in both branches because
            // holders are recycled, so a line hidden for one bill would otherwise stay hidden for
            // the next.
            if (items.get(idx).getSurchargeHtml(requireContext()) == null)
                lastBalExtText.setVisibility(View.GONE);
            else {
                lastBalExtText.setVisibility(View.VISIBLE);
                lastBalExtText.setText(items.get(idx).getSurchargeHtml(requireContext()));
            }
            if (items.get(idx).getLateFeeHtml(requireContext()) == null)
                oldBalExtText.setVisibility(View.GONE);
            else {
                oldBalExtText.setText(items.get(idx).getLateFeeHtml(requireContext()));
                oldBalExtText.setVisibility(View.VISIBLE);
            }

            if (items.get(idx).getVatHtml(requireContext()) == null)
                lastBalSenderApiExtText.setVisibility(View.GONE);
            else {
                lastBalSenderApiExtText.setVisibility(View.VISIBLE);
                lastBalSenderApiExtText.setText(items.get(idx).getVatHtml(requireContext()));
            }

            if (items.get(idx).getServiceChargeHtml(requireContext()) == null)
                oldBalSenderApiExtText.setVisibility(View.GONE);
            else {
                oldBalSenderApiExtText.setVisibility(View.VISIBLE);
                oldBalSenderApiExtText.setText(items.get(idx).getServiceChargeHtml(requireContext()));
            }

            // Rows with a reference get orange time text that shows the reference in a toast when
            // tapped; rows without one get the accent colour.
            if (items.get(idx).getReference() != null) {
                timeText.setTextColor(0xFFFF8F00);
                timeText.setOnClickListener(x -> onTimeClick(idx, x));
            } else
                timeText.setTextColor(getResources().getColor(R.color.colorAccent));

            // A long press copies the row's name to the clipboard.
            fromText.setOnLongClickListener(x -> onItemLongClick(idx, x));
        }

        /**
         * Shows a decoded prefix followed by the bill's reference; it is reached only when that
         * reference was non-null at bind time.
         */
        private void onTimeClick(final int index, View v) {
            UiUtils.showToastOnUi(requireContext().getApplicationContext(), LookupKeys.decode("").concat(items.get(index).getReference()));
        }

        private boolean onItemLongClick(final int index, View v) {
            // Looks up the system service by a decoded name and casts the result to
            // ClipboardManager.
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(LookupKeys.decode(""));
            ClipData clip = ClipData.newPlainText(LookupKeys.decode(""), items.get(index).getName());
            clipboard.setPrimaryClip(clip);
            UiUtils.showToastOnUi(requireContext().getApplicationContext(), LookupKeys.decode(""));
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }

        /**
         * Swaps in a new list on the UI thread and, outside history mode, recomputes totals on a
         * new thread. It returns early when detached, because requireActivity would otherwise
         * throw.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void updateTransactions(final ArrayList<Bill> dataset) {
            if (getActivity() == null)
                return;
            requireActivity().runOnUiThread(() -> applyItems(dataset));
            if (!historyMode)
                new Thread(this::reloadTotals).start();
        }

        /**
         * The whole list is replaced, so every item is rebound.
         */
        private void applyItems(final ArrayList<Bill> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Totals for whatever list the adapter holds when the thread runs.
         */
        private void reloadTotals() {
            updateTotal(items);
        }

        /**
         * Totals for the list passed to the constructor.
         */
        private void loadTotals(final ArrayList<Bill> transactions) {
            updateTotal(transactions);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View v) {
                super(v);
            }
        }
    }

    /**
     * Builds a fresh, non-cancellable AlertDialog around the shared filterView, with a positive
     * button whose null listener just closes it. With show false, only the builder is prepared.
     */
    private void showFilterDialog(boolean show) {
        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setPositiveButton(LookupKeys.decode(""), null);
        dialogBuilder.setCancelable(false);
        if (filterView.getParent() != null)
            ((ViewGroup) filterView.getParent()).removeView(filterView);
        dialogBuilder.setView(filterView);
        dialogBuilder.create();
        if (show) dialogBuilder.show();
    }

    /**
     * Adds the two tabs, attaches an adapter on a copy of transactions, restores saved date
     * labels, applies history-mode visibility and fills both spinners. The type list starts with
     * z's label and then takes one set of labels in history mode and another otherwise.
     */
    @SuppressLint("")
    private void populateFilters() {
        if (getView() == null)
            dismiss();

        transactionList.setLayoutManager(new LinearLayoutManager(getContext()));

        // Tab order fixes the indices that selectedTab and fetchTransactions rely on. Adding the
        // first tab selects it, which fires the listener registered in onViewCreated.
        tabLayout.addTab(tabLayout.newTab().setText(LookupKeys.decode("")));
        tabLayout.addTab(tabLayout.newTab().setText(LookupKeys.decode("")));

        transactionList.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter gets a copy, so later clears of the field do not change the rows it shows.
        transactionList.setAdapter(new TransactionAdapter(new ArrayList<>(transactions)));

        // The static dates may survive from an earlier instance, so their button labels are
        // restored here.
        if (fromDate != null)
            fromButton.setText(fromDate.toString());
        if (toDate != null)
            toButton.setText(toDate.toString());

        updateFilterVisibility();

        ArrayList<String> statusItems = new ArrayList<>();

        // Lists every Constants label in declaration order, including ALL, which
        // filterTransactions treats as no status filter.
        for (Constants status : Constants.values())
            statusItems.add(status.label());

        statusSpinner.setAdapter(new ArrayAdapter<>(requireActivity().getBaseContext(), android.R.layout.simple_spinner_dropdown_item, statusItems));

        ArrayList<String> typesList = new ArrayList<>();
        // This first entry matches the check in filterTransactions that turns off type filtering.
        typesList.add(OperatorType.z.label());

        if (historyMode) {
            typesList.add(OperatorType.G.label());
            typesList.add(OperatorType.H.label());
            typesList.add(OperatorType.I.label());
            typesList.add(OperatorType.K.label());
            typesList.add(OperatorType.J.label());
            typesList.add(OperatorType.L.label());
            typesList.add(OperatorType.M.label());
            typesList.add(OperatorType.N.label());
            typesList.add(OperatorType.Q.label());
            typesList.add(OperatorType.R.label());
        } else {
            typesList.add(OperatorType.A.label());
            typesList.add(OperatorType.B.label());
            typesList.add(OperatorType.C.label());
            typesList.add(OperatorType.c.label());
            typesList.add(OperatorType.f.label());
            typesList.add(OperatorType.g.label());
            typesList.add(OperatorType.h.label());
            typesList.add(OperatorType.i.label());
            typesList.add(OperatorType.o.label());
            typesList.add(OperatorType.p.label());
            typesList.add(OperatorType.q.label());
            typesList.add(OperatorType.u.label());
            typesList.add(OperatorType.v.label());
            typesList.add(OperatorType.w.label());
            typesList.add(OperatorType.x.label());
        }

        typeSpinner.setAdapter(new ArrayAdapter<>(requireActivity().getBaseContext(), android.R.layout.simple_spinner_dropdown_item, typesList));
    }

    /**
     * Synchronized on the fragment, so it runs one at a time with filterTransactions and the
     * callback's list swap. It posts the count at once, then sums getPayableAmount and posts the
     * count with the total; if summing throws, it posts the count with a decoded fallback. For
     * example, bills of 10.0, 20.5 and 4.5 produce a total of 35.0 after a count of 3.
     */
    @SuppressLint("")
    public synchronized void updateTotal(final ArrayList<Bill> transactions) {
        if (getActivity() == null)
            return;

        // Copies the caller's list so the loop and posted lambdas do not see later changes to it.
        final ArrayList<Bill> finalSearchItems = new ArrayList<>(transactions);
        requireActivity().runOnUiThread(() -> totalText.setText(" " + finalSearchItems.size() + LookupKeys.decode("")));

        double total = 0;

        try {
            for (Bill t : finalSearchItems)
                total += t.getPayableAmount();
            // The activity is checked again because the fragment may have detached during the
            // loop, and requireActivity would then throw.
            if (getActivity() == null)
                return;
            double finalTotal = total;
            requireActivity().runOnUiThread(() -> totalText.setText(" " + finalSearchItems.size()
                    + LookupKeys.decode("").concat(String.valueOf(finalTotal))));
        } catch (Exception e) {
            e.printStackTrace();
            if (getActivity() == null)
                return;
            requireActivity().runOnUiThread(() -> totalText.setText(" " + finalSearchItems.size() + LookupKeys.decode("").concat(LookupKeys.decode(""))));
        }
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * Clears and refetches the current tab. Re-setting the same text fires the TextWatcher, so the
     * list empties right away and fills again when the callback re-runs the filter.
     */
    private void onRefresh() {
        transactions.clear();
        fetchTransactions(selectedTab);
        filterEdit.setText(filterEdit.getText().toString());
    }

    /**
     * Reads all six buttons rather than relying on checkedId, then re-sets the filter text so the
     * list is filtered again.
     */
    private void onOperatorChanged(RadioGroup group, int checkedId) {
        filterAllOperators = ((RadioButton) group.findViewById(R.id.operatorAll)).isChecked();
        filterPrepaid = ((RadioButton) group.findViewById(R.id.operatorPre)).isChecked();
        filterPostpaid = ((RadioButton) group.findViewById(R.id.operatorPost)).isChecked();
        filterPower = ((RadioButton) group.findViewById(R.id.operatorPower)).isChecked();
        filterAllExcDrive = ((RadioButton) group.findViewById(R.id.operatorAllExcDrive)).isChecked();
        filterDrive = ((RadioButton) group.findViewById(R.id.operatorDrive)).isChecked();

        filterEdit.setText(filterEdit.getText());
    }

    /**
     * pickerTarget must be set before the picker is shown, because DatePickerFragment reads it in
     * onCreateDialog.
     */
    private void onFromClick(View view) {
        pickerTarget = LookupKeys.decode("");
        DialogFragment newFragment = new TransactionsDialogFragment.DatePickerFragment();
        newFragment.show(requireActivity().getSupportFragmentManager(), LookupKeys.decode(""));
    }

    private void onToClick(View view) {
        pickerTarget = LookupKeys.decode("");
        DialogFragment newFragment = new TransactionsDialogFragment.DatePickerFragment();
        newFragment.show(requireActivity().getSupportFragmentManager(), LookupKeys.decode(""));
    }

    /**
     * Needs both dates with from not after to, and rejects equal dates with a separate toast; only
     * a strictly later to date fetches. For example, from epoch day 100 and to 100 gives the
     * second toast, while to 101 fetches.
     */
    private void onSyncDateClick(View view) {
        if (fromDate == null || toDate == null || fromDate.toEpochDay() > toDate.toEpochDay()) {
            UiUtils.showToastOnUi(requireContext(), LookupKeys.decode(""));
            return;
        }

        if (fromDate.toEpochDay() == toDate.toEpochDay()) {
            UiUtils.showToastOnUi(requireContext(), LookupKeys.decode(""));
            return;
        }

        // Old rows are dropped before the request so stale results are not filtered while the new
        // ones load.
        transactions.clear();
        progressBar.setVisibility(View.VISIBLE);
        fetchTransactions(selectedTab);
    }

    private void onFilterFabClick(View view) {
        showFilterDialog(true);
    }

    private void hideFilterFab() {
        filterFab.hide();
    }

    /**
     * Runs on the UI thread and shows the FAB again after filterTransactions hid it. The first
     * call creates the adapter and later calls update it, each with its own copy.
     */
    private void showTransactions(ArrayList<Bill> searchItems) {
        filterFab.show();
        if (transactionList.getAdapter() == null)
            transactionList.setAdapter(new TransactionAdapter(new ArrayList<>(searchItems)));
        else
            ((TransactionAdapter) transactionList.getAdapter()).updateTransactions(new ArrayList<>(searchItems));
    }

    /**
     * Shows the exception text in a toast and closes the dialog.
     */
    private void showError(Exception e) {
        UiUtils.showToastOnUi(requireContext().getApplicationContext(), LookupKeys.decode("").concat(e.toString()));
        dismiss();
    }

    /**
     * Runs on the worker thread started by the TextWatcher. Being synchronized with the callback's
     * swap, it does not iterate while the list is being replaced. Each bill must pass the status,
     * type, operator option and text steps. It passes the operator step when filterAllOperators is
     * set or when a checked option accepts it; with only filterDrive checked, pending bills pass
     * and all others are skipped.
     */
    private synchronized void filterTransactions(String constraint) {
        if (getActivity() == null)
            return;
        requireActivity().runOnUiThread(this::hideFilterFab);
        ArrayList<Bill> filteredItems = new ArrayList<>();

        try {
            for (Bill transaction : transactions) {
                // Status filtering is skipped when the spinner shows ALL's label; otherwise the
                // bill's getCurrency value must equal the selection exactly.
                if (!(statusSpinner.getSelectedItem().toString().equals(Constants.ALL.label()))
                        && !transaction.getCurrency().equals(statusSpinner.getSelectedItem().toString()))
                    continue;

                // Type filtering is skipped when the spinner shows z's label; otherwise the bill's
                // operator code must map to one of selectedTypes.
                if (!typeSpinner.getSelectedItem().toString().equals(OperatorType.z.label()) &&
                        !selectedTypes.contains(OperatorType.ofCode(transaction.getOperator())))
                    continue;

                // skip items that match none of the checked operator options
                if (!filterAllOperators
                        && (!filterPrepaid || transaction.isPending() || !OperatorType.isPrepaid(OperatorType.valueOf(transaction.getOperator())))
                        && (!filterPostpaid || transaction.isPending() || OperatorType.isPrepaid(OperatorType.valueOf(transaction.getOperator())))
                        && (!filterPower || !transaction.isOnlinePayment())
                        && (!filterAllExcDrive || transaction.isPending())
                        && (!filterDrive || !transaction.isPending()))
                    continue;

                // The constraint arrives already lowercased from the TextWatcher.
                if (!transaction.matchesQuery(constraint))
                    continue;

                filteredItems.add(transaction);
            }

            // Checked again because the fragment can detach while filtering runs.
            if (getActivity() == null)
                return;

            requireActivity().runOnUiThread(() -> showTransactions(filteredItems));
        } catch (Exception e) {
            e.printStackTrace();
            if (getActivity() == null)
                return;
            requireActivity().runOnUiThread(() -> showError(e));
        }
    }

    /**
     * Checking the all-operators button fires the group's listener when its state changes, so the
     * option flags reset and hidden options cannot keep filtering.
     */
    private void setStatusVisible(boolean show) {
        RadioButton all = filterView.findViewById(R.id.operatorAll);
        all.setChecked(true);
        typeGroup.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the URL from the server URL, the project id and decoded path and query parts. Tab 0
     * adds today's local midnight in millis; tab 1 needs both dates, and otherwise stops both
     * progress indicators and returns without a request. The request is enqueued asynchronously
     * with the shared callback, and requireNonNull throws if the server URL cannot be parsed.
     */
    private void fetchTransactions(int tabIdx) {
        HttpUrl.Builder params = Objects.requireNonNull(HttpUrl.parse(SamApplication.getServerUrl())).newBuilder();
        params.addPathSegment(getString(R.string.project_id));
        params.addPathSegment(LookupKeys.decode(""));
        params.addQueryParameter(LookupKeys.decode(""), LookupKeys.decode(""));

        switch (tabIdx) {
            case 1:
                if (fromDate == null || toDate == null) {
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                    return;
                }
                params.addQueryParameter(LookupKeys.decode(""), String.valueOf(historyMode));
                params.addQueryParameter(historyMode ? LookupKeys.decode("") : LookupKeys.decode(""), accountId);
                // Both ends use start of day in the system zone, so the upper bound is midnight at
                // the beginning of toDate.
                params.addQueryParameter(LookupKeys.decode(""), String.valueOf(fromDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
                params.addQueryParameter(LookupKeys.decode(""), String.valueOf(toDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
                break;
            case 0:
                params.addQueryParameter(LookupKeys.decode(""), String.valueOf(todayMillis()));
                params.addQueryParameter(historyMode ? LookupKeys.decode("") : LookupKeys.decode(""), accountId);
                params.addQueryParameter(LookupKeys.decode(""), String.valueOf(historyMode));
        }

        Request request;

        Log.d(LookupKeys.decode(""), params.build().toString());
        request = new Request.Builder()
                .url(params.build().toString())
                .build();

        // The call is kept so onDestroyView can cancel it.
        transactionCall = LaunchActivity.httpClient.newCall(request);
        transactionCall.enqueue(transactionCallback);
    }

    /**
     * History mode hides the status filter, operator group and total and sets the history title;
     * otherwise status and total are shown.
     */
    private void updateFilterVisibility() {
        if (historyMode) {
            statusHolder.setVisibility(View.GONE);
            setStatusVisible(false);
            totalText.setVisibility(View.GONE);
            titleText.setText(R.string.statements_history);
        } else {
            statusHolder.setVisibility(View.VISIBLE);
            totalText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Local midnight today, using Calendar's default zone, in epoch millis.
     */
    public long todayMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Stretches the dialog window to full width and height.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = Objects.requireNonNull(getDialog());
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Reads the arguments, wires listeners, builds the callback, then calls populateFilters and
     * prepares the filter dialog. The callback must exist before populateFilters, because adding
     * the first tab selects it and starts the initial tab 0 fetch.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setShowsDialog(false);
        accountId = requireArguments().getString(LookupKeys.decode(""));
        // Only the presence of the key matters here; its value is not read.
        historyMode = requireArguments().containsKey(LookupKeys.decode(""));

        ImageView syncDateButton = view.findViewById(R.id.syncDate);

        view.findViewById(R.id.closeButton).setOnClickListener(this::onCloseClick);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
                // The date row is visible only on tab 1.
                dateLayout.setVisibility(selectedTab == 1 ? View.VISIBLE : View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                transactions.clear();
                fetchTransactions(selectedTab);
                // Re-setting the same text reruns the filter over the now empty list until the
                // fetch returns.
                filterEdit.setText(filterEdit.getText().toString());
            }
        });
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        typeGroup.setOnCheckedChangeListener(this::onOperatorChanged);
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence modifiedText, int start, int before, int count) {
                // Lowercased before filtering. Each change starts its own thread, and the
                // synchronized filterTransactions runs them one at a time.
                String searchConstraint = modifiedText.toString().toLowerCase();
                new Thread(() -> filter(searchConstraint)).start();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            private void filter(String constraint) {
                filterTransactions(constraint);
            }
        });
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Rebuilt on every selection. Group labels A, B and C map to several constants,
                // single labels map to themselves plus a paired constant, and z selects every
                // value. Only B and its members c, f, g, h and i show the operator group.
                selectedTypes.clear();
                switch (OperatorType.fromLabel(typeSpinner.getSelectedItem().toString())) {
                    case A:
                        setStatusVisible(false);
                        selectedTypes.addAll(Arrays.asList(
                                OperatorType.o, OperatorType.r,
                                OperatorType.q, OperatorType.t,
                                OperatorType.p, OperatorType.s
                        ));
                        break;
                    case B:
                        setStatusVisible(true);
                        selectedTypes.addAll(Arrays.asList(
                                OperatorType.c, OperatorType.j,
                                OperatorType.d, OperatorType.f, OperatorType.k,
                                OperatorType.g, OperatorType.l, OperatorType.h,
                                OperatorType.m, OperatorType.i, OperatorType.n
                        ));
                        break;
                    case C:
                        setStatusVisible(false);
                        selectedTypes.addAll(Arrays.asList(OperatorType.u, OperatorType.v, OperatorType.w, OperatorType.x));
                        break;
                    case c:
                        selectedTypes.addAll(Arrays.asList(OperatorType.c, OperatorType.j));
                        setStatusVisible(true);
                        break;
                    case f:
                        selectedTypes.addAll(Arrays.asList(OperatorType.f, OperatorType.k));
                        setStatusVisible(true);
                        break;
                    case g:
                        selectedTypes.addAll(Arrays.asList(OperatorType.g, OperatorType.l));
                        setStatusVisible(true);
                        break;
                    case h:
                        selectedTypes.addAll(Arrays.asList(OperatorType.h, OperatorType.m));
                        setStatusVisible(true);
                        break;
                    case i:
                        selectedTypes.addAll(Arrays.asList(OperatorType.i, OperatorType.n));
                        setStatusVisible(true);
                        break;
                    case o:
                        selectedTypes.addAll(Arrays.asList(OperatorType.o, OperatorType.r));
                        setStatusVisible(false);
                        break;
                    case q:
                        selectedTypes.addAll(Arrays.asList(OperatorType.q, OperatorType.t));
                        setStatusVisible(false);
                        break;
                    case p:
                        selectedTypes.addAll(Arrays.asList(OperatorType.p, OperatorType.s));
                        setStatusVisible(false);
                        break;
                    case u:
                        selectedTypes.addAll(Collections.singletonList(OperatorType.u));
                        setStatusVisible(false);
                        break;
                    case v:
                        selectedTypes.addAll(Collections.singletonList(OperatorType.v));
                        setStatusVisible(false);
                        break;
                    case w:
                        selectedTypes.addAll(Collections.singletonList(OperatorType.w));
                        setStatusVisible(false);
                        break;
                    case x:
                        selectedTypes.addAll(Collections.singletonList(OperatorType.x));
                        setStatusVisible(false);
                        break;
                    case z:
                        selectedTypes.addAll(Arrays.asList(OperatorType.values()));
                        setStatusVisible(false);
                        break;
                    default:
                        // Any other label, such as the history-mode entries, selects just its own
                        // constant.
                        selectedTypes.add(OperatorType.fromLabel(typeSpinner.getSelectedItem().toString()));
                        setStatusVisible(false);
                        break;
                }

                // Reruns the filter with the new type set.
                filterEdit.setText(filterEdit.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Reruns the filter with the new status.
                filterEdit.setText(filterEdit.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        fromButton.setOnClickListener(this::onFromClick);
        toButton.setOnClickListener(this::onToClick);
        syncDateButton.setOnClickListener(this::onSyncDateClick);
        filterFab.setOnClickListener(this::onFilterFabClick);
        // Runs on OkHttp's thread. All UI work is posted to the main thread, and each post first
        // checks that the fragment is still attached.
        transactionCallback = new Callback() {

            private void showIoError(IOException e) {
                UiUtils.showToastOnUi(requireActivity(), LookupKeys.decode("") + e.getMessage());
            }

            private void showFailure() {
                UiUtils.showToastOnUi(requireActivity(), LookupKeys.decode(""));
            }

            private void refreshUi() {
                filterEdit.setText(filterEdit.getText().toString());
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }

            private void showException(Exception e) {
                UiUtils.showToastOnUi(requireActivity(), LookupKeys.decode("") + e);
            }

            @Override
            public void onFailure(Call httpCall, IOException e) {
                if (getActivity() != null) {
                    requireActivity().runOnUiThread(() -> showIoError(e));
                }
            }

            @Override
            public void onResponse(Call httpCall, Response response) {
                // A non-2xx response shows a toast and leaves transactions as they were.
                if (!response.isSuccessful()) {
                    if (getActivity() != null) {
                        requireActivity().runOnUiThread(this::showFailure);
                    }
                    return;
                }

                try {
                    ResponseBody responseBody = Objects.requireNonNull(response.body());
                    // The body can be read only once, so it is kept as a string before parsing.
                    String body = responseBody.string();
                    ArrayList<HashMap<String, ?>> entryArrayList = new Gson().fromJson(body,
                            new TypeToken<ArrayList<HashMap<String, ?>>>() {
                            }.getType());

                    ArrayList<Bill> loaded = new ArrayList<>();

                    for (HashMap<String, ?> entry : entryArrayList) {
                        // Inserting at index 0 reverses arrival order, but the sort below sets the
                        // final order.
                        loaded.add(0, new Bill().fromMap(entry));
                    }

                    // Newest first by timestamp.
                    Collections.sort(loaded, Comparator.comparingLong(Bill::getTimestamp).reversed());
                    // Uses the same monitor as filterTransactions and updateTotal, so the filter
                    // never sees a half-replaced list.
                    synchronized (TransactionsDialogFragment.this) {
                        transactions.clear();
                        transactions.addAll(loaded);
                    }

                    if (getActivity() == null) return;

                    // refreshUi re-sets the filter text so the new list is filtered, and stops
                    // both progress indicators.
                    requireActivity().runOnUiThread(this::refreshUi);
                } catch (Exception e) {
                    e.printStackTrace();

                    if (getActivity() != null)
                        requireActivity().runOnUiThread(() -> showException(e));
                }
            }
        };

        // Has to run after the callback is assigned, since adding tabs here starts the first
        // fetch.
        populateFilters();
        showFilterDialog(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the dialog style before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialog_AppCompat);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the main layout and binds every view that later methods use. filterView is
        // inflated with the container only for layout params and is not attached.
        View view = inflater.inflate(R.layout.transactions_dialog_fragment, container, false);

        filterFab = view.findViewById(R.id.filerFabIcon);
        tabLayout = view.findViewById(R.id.tabLayout);
        dateLayout = view.findViewById(R.id.date_li);
        progressBar = view.findViewById(R.id.progressBar);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        transactionList = view.findViewById(R.id.trxListview);
        titleText = view.findViewById(R.id.transactionListTitle);
        totalText = view.findViewById(R.id.totalListCalc);
        filterEdit = view.findViewById(R.id.filterEditText);
        filterView = requireActivity().getLayoutInflater().inflate(R.layout.trx_filter_customview, container, false);
        typeSpinner = filterView.findViewById(R.id.typeFilter);
        statusSpinner = filterView.findViewById(R.id.statusFilter);
        typeGroup = filterView.findViewById(R.id.trxTypeExtGroup);
        statusHolder = filterView.findViewById(R.id.statusFilterHolder);
        // Stored in static fields, so DatePickerFragment writes to the buttons of the latest
        // inflated view.
        fromButton = view.findViewById(R.id.fromChoose);
        toButton = view.findViewById(R.id.toChoose);
        dialogBuilder = new AlertDialog.Builder(requireActivity());
        return view;
    }

    /**
     * Cancels the in-flight request; OkHttp then reports it through onFailure, which posts nothing
     * once getActivity is null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (transactionCall != null)
            transactionCall.cancel();
    }
}
