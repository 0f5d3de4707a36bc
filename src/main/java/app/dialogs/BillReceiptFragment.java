/*
 * Shows a dialog that reads a plain-text payment receipt from the fragment arguments and fills a
 * fixed layout with fields pulled out of it by regular expressions. onCreateView binds the views
 * and then populates them, so every step can write into views that were already found. Each parse
 * method compiles its own case-insensitive, multi-line pattern, uses only the first match, and
 * falls back to default text when nothing matches. The total is computed last by reading the
 * amount and fee back from their text views, so it depends on those two being set first.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DecimalFormat;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sam.technology.mytcomuserapp.R;

import androidx.core.content.ContextCompat;

public class BillReceiptFragment extends DialogFragment {

    private LinearLayout container;
    private ImageView billerLogo, telecomLogo;
    private TextView billOrganizationText,
            billMonthText,
            customerNoText,
            billAmountText,
            paymentDateText,
            paymentFromText,
            transactionIdText,
            feeText,
            totalAmountText;

    /**
     * Looks up every view from the inflated root into fields; it must run before populateReceipt
     * and applyTheme, which dereference these fields.
     */
    private void bindViews(View root) {
        container = root.findViewById(R.id.linear);
        billerLogo = root.findViewById(R.id.billerLogo);
        telecomLogo = root.findViewById(R.id.telecomLogo);
        billOrganizationText = root.findViewById(R.id.billOrganization);
        billMonthText = root.findViewById(R.id.billMonth);
        customerNoText = root.findViewById(R.id.customerNo);
        billAmountText = root.findViewById(R.id.billAmount);
        paymentDateText = root.findViewById(R.id.paymentDate);
        paymentFromText = root.findViewById(R.id.paymentFrom);
        transactionIdText = root.findViewById(R.id.transactionID);
        feeText = root.findViewById(R.id.fee);
        totalAmountText = root.findViewById(R.id.totalAmnt);

        root.findViewById(R.id.dismissButton).setOnClickListener(this::onDismissClick);
    }
    private void populateReceipt() {
        // Back presses and outside touches do not close the dialog; only the dismiss button or the
        // missing-receipt path below does.
        setCancelable(false);
        applyTheme();
        // Without a receipt argument there is nothing to show, so the user gets a toast and the
        // dialog closes at once.
        if(getArguments()!=null && getArguments().containsKey(StringDecoder.decode(""))) {
            String billReceipt = getArguments().getString(StringDecoder.decode(""));
            // selectBillerLogo also sets the biller logo as a side effect while returning the
            // organization text.
            billOrganizationText.setText(selectBillerLogo(billReceipt));
            billMonthText.setText(parseBillMonth(billReceipt));
            customerNoText.setText(parseCustomerNo(billReceipt));
            billAmountText.setText(parseBillAmount(billReceipt));
            paymentDateText.setText(parsePaymentDate(billReceipt));
            paymentFromText.setText(parsePaymentFrom(billReceipt));
            transactionIdText.setText(parseTransactionId(billReceipt));
            feeText.setText(parseFee(billReceipt));
            // Must run after the bill amount and fee texts are set, because it reads their
            // displayed values back.
            totalAmountText.setText(computeTotalAmount());
        }
        else {
            UiUtils.showToastOnUi(getActivity(), StringDecoder.decode(""));
            dismiss();
        }
    }

    private void onDismissClick(View view) {
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing is applied after super.onStart(), when the dialog's window exists, so the
        // full-width, wrap-height layout replaces the window's default size.
        Dialog dialog = getDialog();
        Objects.requireNonNull(dialog);
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Paints the container with the accent color and sets the fixed app icon; it needs bindViews
     * to have run.
     */
    public void applyTheme() {
        int dialogColor = ContextCompat.getColor(requireActivity(), R.color.colorAccent);
        container.setBackgroundColor(dialogColor);
        telecomLogo.setImageResource(R.drawable.app_icon);
    }

    /**
     * Returns a prefix followed by capture group 4 of the first match, or default text when no
     * amount line is found.
     */
    public String parseBillAmount(String receipt) {
        Matcher matcher = Pattern.compile(StringDecoder.decode(""), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(receipt);
        if(matcher.find()) {
            return StringDecoder.decode("") + matcher.group(4);
        }
        else return StringDecoder.decode("");
    }

    /**
     * Checks the lowercased receipt against each biller marker in turn, so the first marker found
     * wins, and the first two branches share one logo. When none matches, the logo is left
     * unchanged and default text is returned.
     */
    public String selectBillerLogo(String receipt) {
        if(receipt.toLowerCase().contains(StringDecoder.decode("").toLowerCase())) {
            billerLogo.setImageResource(R.drawable.payment_bpdb);
            return StringDecoder.decode("");
        } else if(receipt.toLowerCase().contains(StringDecoder.decode("").toLowerCase())) {
            billerLogo.setImageResource(R.drawable.payment_bpdb);
            return StringDecoder.decode("");
        } else if(receipt.toLowerCase().contains(StringDecoder.decode("").toLowerCase()) ||
                receipt.toLowerCase().contains(StringDecoder.decode("").toLowerCase())
        ) {
            billerLogo.setImageResource(R.drawable.payment_palli);
            return StringDecoder.decode("");
        } else if(receipt.toLowerCase().contains(StringDecoder.decode("").toLowerCase())) {
            billerLogo.setImageResource(R.drawable.payment_akash);
            return StringDecoder.decode("");
        } else {
            return StringDecoder.decode("");
        }
    }

    /**
     * When group 2 matched it is used alone, otherwise groups 3 and 4 are joined, so either of the
     * pattern's alternative forms produces a month.
     */
    public String parseBillMonth(String receipt) {
        Matcher matcher = Pattern.compile(StringDecoder.decode(""), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(receipt);
        if(matcher.find()) {
            return (matcher.group(2) != null)?
                    matcher.group(2):matcher.group(3) + matcher.group(4);
        }
        else return StringDecoder.decode("");
    }

    /**
     * Returns capture group 2 of the first match, or default text when the receipt has no customer
     * number.
     */
    public String parseCustomerNo(String receipt) {
        Matcher matcher = Pattern.compile(StringDecoder.decode(""), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(receipt);
        if(matcher.find()) {
            return matcher.group(2);
        }
        else return StringDecoder.decode("");
    }

    /**
     * Same shape as parseBillAmount, reading the fee from group 4 so that computeTotalAmount can
     * strip the prefix back off.
     */
    public String parseFee(String receipt) {
        Matcher matcher = Pattern.compile(StringDecoder.decode(""), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(receipt);
        if(matcher.find()) {
            return StringDecoder.decode("") + matcher.group(4);
        }
        else return StringDecoder.decode("");
    }

    /**
     * Returns capture group 1 of the first match, or default text when nothing matches.
     */
    public String parsePaymentFrom(String receipt) {
        Matcher matcher = Pattern.compile(StringDecoder.decode(""), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(receipt);
        if(matcher.find()) {
            return matcher.group(1);
        }
        else return StringDecoder.decode("");
    }

    /**
     * Uses the same group choice as parseBillMonth: group 2 alone when it matched, otherwise
     * groups 3 and 4 joined.
     */
    public String parsePaymentDate(String receipt) {
        Matcher matcher = Pattern.compile(StringDecoder.decode(""), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(receipt);
        if(matcher.find()) {
            return (matcher.group(2) != null)?
                    matcher.group(2):matcher.group(3) + matcher.group(4);
        }
        else return StringDecoder.decode("");
    }

    /**
     * Sums the displayed amount and fee after removing whatever the pattern matches. amount starts
     * at -1 as a marker, so if neither value parses it stays -1 and default text is returned;
     * otherwise the final +1 cancels the starting offset. Example: amount 500 and fee 10 give -1 +
     * 500 + 10 = 509, formatted as 510.
     */
    public String computeTotalAmount() {
        double amount = -1;
        try {
            String billAmountOnly = billAmountText.getText().toString().replaceAll(StringDecoder.decode(""), "");
            amount += Double.parseDouble(billAmountOnly);
        }
        catch(Exception ex) {
            // an unreadable amount is left out of the total
        }
        try {
            String feeOnly = feeText.getText().toString().replaceAll(StringDecoder.decode(""), "");
            amount += Double.parseDouble(feeOnly);
        }
        catch(Exception ex) {
            // an unreadable fee is left out of the total
        }
        if(amount == -1) return StringDecoder.decode("");
        else return StringDecoder.decode("")
                .concat((new DecimalFormat(StringDecoder.decode(""))).format(amount+1));
    }

    /**
     * Picks group 2 when it matched and group 3 otherwise, so either of the pattern's two
     * transaction id forms is returned.
     */
    public String parseTransactionId(String receipt) {
        Matcher matcher = Pattern.compile(StringDecoder.decode(""), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(receipt);
        if(matcher.find()) {
            return matcher.group(matcher.group(2) == null ? 3 : 2);
        }
        else return StringDecoder.decode("");
    }

    /**
     * Inflates without attaching, since the fragment framework adds the view itself; the container
     * parameter is the parent view and hides the field of the same name, which bindViews sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.billreceipt_dialog_fragment, container, false);
        bindViews(view);
        populateReceipt();

        return view;
    }

}
