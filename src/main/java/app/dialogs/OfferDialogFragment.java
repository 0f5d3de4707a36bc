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

import androidx.fragment.app.d_2;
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

import json.JsonParser;
import jsontype.TypeReference;

import http.ApiRequestFactory;
import http.HttpCall;
import http.HttpCallback;
import http.HttpRequest;
import http.HttpResponse;
import http.ResponseBody;

public class OfferDialogFragment extends d_2 {
    private final ArrayList<UserRecord> offers = new ArrayList<>();
    private TabLayout tabLayout;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private Spinner operatorSpinner;
    private boolean fromRecharge = false;
    private int selectedTab = 0;
    HttpCallback offersCallback;
    HttpCall activeCall;

    @Override
    public void B0() {
        super.B0();
        I1();
    }

    @Override
    public void I0() {
        super.I0();
        Dialog dialog = K1();
        Objects.requireNonNull(dialog);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setLayout(width, height);
    }

    @Override
    public void l0(Bundle savedInstanceState) {
        super.l0(savedInstanceState);
        // normal style with the AppCompat alert dialog theme
        S1(0, R.style.AlertDialog_AppCompat);
    }

    @Override
    public View p0(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.offer_dialog_fragment, container, false);
        R1(false);

        fromRecharge = (o() != null && l1().containsKey(StringDecoder.decode("")));

        initViews(view);
        setupContent();

        return view;
    }

    @Override
    public void q0() {
        super.q0();
        if(activeCall != null) {
            activeCall.cancel();
        }
    }

    private void initViews(View view) {
        final OfferDialogFragment self = this;

        tabLayout = view.findViewById(R.id.tabLayout);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        ImageView close = view.findViewById(R.id.close);
        final TextView selectedOperatorLabel = view.findViewById(R.id.selectedOperatorLabel);
        operatorSpinner = new Spinner(k1(), Spinner.MODE_DIALOG);
        FloatingActionButton filterOffersFab = view.findViewById(R.id.filterOffersFab);

        // to disable sound effects for this spinner
        operatorSpinner.setSoundEffectsEnabled(false);
        operatorSpinner.setVisibility(View.INVISIBLE);
        // attach operatorSpinner to the root view
        ((ViewGroup) view.getRootView()).addView(operatorSpinner);

        filterOffersFab.setOnClickListener(self::onFilterClick);

        offersCallback = new HttpCallback() {
            @Override
            public void onFailure(HttpCall call, final IOException e) {
                if (i() == null) {
                    return;
                }

                k1().runOnUiThread(() -> showIoError(e));
            }

            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                if (!response.isSuccessful()) {
                    if (i() == null) {
                        return;
                    }
                    k1().runOnUiThread(this::showResponseError);

                } else {
                    try {
                        ResponseBody responseBody = Objects.requireNonNull(response.body());
                        String responseString = responseBody.string();
                        JsonParser parser = new JsonParser();
                        TypeReference<ArrayList<HashMap<String, Object>>> offerListType =
                                new TypeReference<ArrayList<HashMap<String, Object>>>() {
                                };

                        ArrayList<HashMap<String, Object>> data = parser.fromJson(responseString, offerListType.getType());

                        offers.clear();
                        for (HashMap<String, Object> map : data) {
                            UserRecord offer = (new UserRecord()).fromMap(map);
                            if (offer.isManageable()) {
                                continue;
                            }
                            offers.add(offer);
                        }

                        if (i() == null) {
                            return;
                        }
                        k1().runOnUiThread(this::applyOffers);
                    } catch (final Exception exception) {
                        if (i() == null) {
                            return;
                        }
                        k1().runOnUiThread(() -> showParseError(exception));
                    }

                }
            }

            private void applyOffers() {
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                filterOffers();
            }

            private void showIoError(IOException e) {
                UiUtils.showToastOnUi(k1(), StringDecoder.decode("") + e.getMessage());
            }

            private void showResponseError() {
                UiUtils.showToastOnUi(k1(), StringDecoder.decode(""));
            }

            private void showParseError(Exception exception) {
                UiUtils.showToastOnUi(k1(), StringDecoder.decode("") + exception);
            }
        };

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

        tabLayout.d(new TabLayout.d_2() {
            @Override
            public void a(TabLayout.g_2 tab) {

            }

            @Override
            public void b(TabLayout.g_2 tab) {

            }

            @Override
            public void c(TabLayout.g_2 tab) {
                selectedTab = tab.g();
                loadOffers(selectedTab);
            }
        });

        swipeRefresh.setOnRefreshListener(self::onRefresh);
        close.setOnClickListener(self::onCloseClick);
    }

    private void setupContent() {
        recyclerView.setLayoutManager(new GridLayoutManager(k1(), 2));

        if (fromRecharge) {
            // one tab per offer type
            tabLayout.e(tabLayout.A().r(StringDecoder.decode("")));
            tabLayout.e(tabLayout.A().r(StringDecoder.decode("")));
            tabLayout.e(tabLayout.A().r(StringDecoder.decode("")));
            tabLayout.e(tabLayout.A().r(StringDecoder.decode("")));
        } else {
            // hide the tab bar and load the fourth tab's offers only
            tabLayout.setVisibility(View.GONE);

            selectedTab = 3;
            loadOffers(selectedTab);
        }

        // setup operator spinner
        ArrayList<HashMap<String, Object>> operators = new ArrayList<>();

        HashMap<String, Object> allOperators = new HashMap<>();
        allOperators.put(StringDecoder.decode(""), StringDecoder.decode(""));
        allOperators.put(StringDecoder.decode(""), R.drawable.ic_sale);
        operators.add(allOperators);

        HashMap<String, Object> tcomOperator = new HashMap<>();
        tcomOperator.put(StringDecoder.decode(""), OperatorType.c.getLabel());
        tcomOperator.put(StringDecoder.decode(""), R.drawable.operator_gp);
        tcomOperator.put(StringDecoder.decode(""), OperatorType.c);
        operators.add(tcomOperator);

        HashMap<String, Object> banglaOperator = new HashMap<>();
        banglaOperator.put(StringDecoder.decode(""), OperatorType.f.getLabel());
        banglaOperator.put(StringDecoder.decode(""), R.drawable.operator_bl);
        banglaOperator.put(StringDecoder.decode(""), OperatorType.f);
        operators.add(banglaOperator);

        HashMap<String, Object> robiOperator = new HashMap<>();
        robiOperator.put(StringDecoder.decode(""), OperatorType.g.getLabel());
        robiOperator.put(StringDecoder.decode(""), R.drawable.operator_robi);
        robiOperator.put(StringDecoder.decode(""), OperatorType.g);
        operators.add(robiOperator);

        HashMap<String, Object> airtelOperator = new HashMap<>();
        airtelOperator.put(StringDecoder.decode(""), OperatorType.h.getLabel());
        airtelOperator.put(StringDecoder.decode(""), R.drawable.operator_airtel);
        airtelOperator.put(StringDecoder.decode(""), OperatorType.h);
        operators.add(airtelOperator);

        HashMap<String, Object> teleTalkOperator = new HashMap<>();
        teleTalkOperator.put(StringDecoder.decode(""), OperatorType.i.getLabel());
        teleTalkOperator.put(StringDecoder.decode(""), R.drawable.operator_teletalk);
        teleTalkOperator.put(StringDecoder.decode(""), OperatorType.i);
        operators.add(teleTalkOperator);

        operatorSpinner.setAdapter(new OperatorAdapter(k1(), operators));

        if (!fromRecharge) {
            int selectedOperator = ((MobileRechargeActivity) k1()).operatorSpinner.getSelectedItemPosition();
            operatorSpinner.setSelection(selectedOperator == 6 ? 1 : (selectedOperator > 5 ? 0 : selectedOperator));
        } else {
            final OfferDialogFragment fragmentSelf = this;
            new Handler().postDelayed(fragmentSelf::openOperatorSpinner, 100);
        }

        recyclerView.setLayoutManager(new GridLayoutManager(m1(), 2));
        recyclerView.setAdapter(new OfferAdapter(new ArrayList<>()));
    }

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
        I1();
    }

    private void openOperatorSpinner() {
        operatorSpinner.performClick();
    }

    private synchronized void filterOffers() {
        ArrayList<UserRecord> list = new ArrayList<>();
        for (UserRecord offer : offers) {
            if (operatorSpinner.getSelectedItemPosition() == 0 ||
                    OperatorType.valueOf(((OperatorAdapter) operatorSpinner.getAdapter()).getCode(operatorSpinner.getSelectedItemPosition())) == offer.getLevel()) {
                list.add(offer);
            }
        }

        if (i() == null) {
            return;
        }

        final OfferDialogFragment self = this;
        k1().runOnUiThread(() -> self.showOffers(list));
    }

    private void loadOffers(int requestedTab) {
        ApiRequestFactory apiRequestFactory = ApiRequestFactory.getInstance(SamApplication.getRemoteConfig());
        Objects.requireNonNull(apiRequestFactory);
        ApiRequestFactory.FormParams data = apiRequestFactory.createFormParams();

        data.addValue(Q(R.string.project_id));
        data.addValue(StringDecoder.decode(""));
        offers.clear();
        progressBar.setVisibility(View.VISIBLE);

        switch (requestedTab) {
            case 0:
                data.addParam(StringDecoder.decode(""), OfferType.b.name());
                break;
            case 1:
                data.addParam(StringDecoder.decode(""), OfferType.c.name());
                break;
            case 2:
                data.addParam(StringDecoder.decode(""), OfferType.d.name());
                break;
            case 3:
                data.addParam(StringDecoder.decode(""), OfferType.a.name());
                break;
        }

        Log.d(StringDecoder.decode(""), data.build().toString());

        activeCall = LaunchActivity.httpClient.newCall((new HttpRequest.HttpRequestBuilder())
                .url(data.build().toString())
                .build());
        activeCall.enqueue(offersCallback);
    }

    @SuppressLint("NotifyDataSetChanged")
    public class OfferAdapter extends RecyclerView.g_2<OfferAdapter.OfferViewHolder> {
        ArrayList<UserRecord> offers;

        public OfferAdapter(ArrayList<UserRecord> offers) {
            this.offers = offers;
        }

        private String formatDifference(UserRecord offer) {
            return String.valueOf(offer.getBalance() - offer.getStockBalance());
        }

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

                in.setClass(m1().getApplicationContext(), MobileRechargeActivity.class);

                in.putExtra(StringDecoder.decode(""), String.valueOf(Math.round(offers.get(position).getBalance())));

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

                if (!offers.get(position).getCustClass().equals(OfferType.a)) {
                    in.putExtra(StringDecoder.decode(""), StringDecoder.decode(""));
                    in.putExtra(StringDecoder.decode(""), offerDetails);
                    in.putExtra(StringDecoder.decode(""), offers.get(position).getName());
                } else {
                    in.putExtra(StringDecoder.decode(""), StringDecoder.decode(""));
                }

                C1(in);
            } else {
                ((MobileRechargeActivity) k1()).moneyAmountInput.setText(String.valueOf(Math.round(offers.get(position).getBalance())));

                switch (offers.get(position).getLevel()) {
                    case c:
                        ((MobileRechargeActivity) k1()).operatorSpinner.setSelection(1);
                        break;
                    case f:
                        ((MobileRechargeActivity) k1()).operatorSpinner.setSelection(2);
                        break;
                    case g:
                        ((MobileRechargeActivity) k1()).operatorSpinner.setSelection(3);
                        break;
                    case h:
                        ((MobileRechargeActivity) k1()).operatorSpinner.setSelection(4);
                        break;
                    case i:
                        ((MobileRechargeActivity) k1()).operatorSpinner.setSelection(5);
                        break;
                }
            }

            I1();
        }

        @Override
        public int c() {
            return offers.size();
        }

        @Override
        public void j(OfferAdapter.OfferViewHolder holder, int position) {
            final View self = holder.a;
            final LinearLayout viewBox;

            viewBox = self.findViewById(R.id.viewBox);
            final TextView details = self.findViewById(R.id.details);
            final TextView amount = self.findViewById(R.id.amount);
            final TextView commissionAmount = self.findViewById(R.id.commissionAmount);
            final CircleImageView operatorIcon = self.findViewById(R.id.operatorIcon);

            details.setText(offers.get(position).getNumber());

            operatorIcon.setImageDrawable(OperatorUtils.operatorIcon(
                    m1(),
                    offers.get(position).getLevel().name(),
                    false));

            String amountText = "";
            double offerAmount = 0.00f;
            if (offers.get(position).getCustClass() == OfferType.a) {
                commissionAmount.setVisibility(View.GONE);

                amountText = Q(R.string.drive_reguar_amount);
                offerAmount = offers.get(position).getBalance();
            } else if (offers.get(position).getCustClass() != OfferType.d) {
                commissionAmount.setVisibility(View.VISIBLE);

                commissionAmount.setText(Q(R.string.offer_commission).concat(formatDifference(offers.get(position))));

                amountText = Q(R.string.drive_reguar_amount)
                        .concat(String.valueOf(offers.get(position).getBalance())).concat(StringDecoder.decode(""))
                        .concat(Q(R.string.drive_sell_amount));
                offerAmount = offers.get(position).getStockBalance();
            } else {
                commissionAmount.setVisibility(View.VISIBLE);

                commissionAmount.setText(Q(R.string.offer_commission).concat(String.valueOf(offers.get(position).getStockBalance())));

                amountText = Q(R.string.offer_price);
                offerAmount = offers.get(position).getBalance();
            }
            amount.setText(amountText.concat(String.valueOf(offerAmount)));
            amount.setSelected(true);

            viewBox.setOnClickListener((v) -> onOfferClick(position, v));
        }

        @Override
        public OfferAdapter.OfferViewHolder l(ViewGroup parent, int viewType) {
            View view = k1()
                    .getLayoutInflater()
                    .inflate(R.layout.offer_view, parent, false);

            view.setLayoutParams(new RecyclerView.p_2(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return new OfferViewHolder(view);
        }

        public void setOffers(ArrayList<UserRecord> offers) {
            this.offers = offers;
            h();
        }

        public class OfferViewHolder extends RecyclerView.d0_2 {

            public OfferViewHolder(View holder) {
                super(holder);
            }
        }
    }
}
