/*
 * A dialog where the user picks a mobile payment method, types an agent number, amount and
 * transaction ID, and submits them as one text request. onCreateView inflates the layout and calls
 * bindViews, which wires fields, radio buttons and listeners and opens two preference files;
 * showAgentLabels then shows stored agent numbers. On send, onSendClicked checks the input, builds
 * the command, shows a non-cancelable progress dialog and hands the request to sendRequest on a
 * new thread. sendRequest delivers it through LaunchActivity by network or SMS, reports the
 * outcome and closes both dialogs.
 */
package sam.technology.dtuserapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import app.dialogs.ProgressDialog;
import app.dialogs.UiUtils;
import app.dialogs.StringDecoder;

import java.util.Objects;

import sam.technology.mytcomuserapp.R;

public class AddBalanceDialog extends DialogFragment {

    private EditText agentNumberField, amountField, transactionIdField;
    private TextView rocketWarning;
    private TextView bkashAgentLabel, nagadAgentLabel, rocketAgentLabel, upayAgentLabel;

    private SharedPreferences userPrefs;
    private SharedPreferences agentPrefs;

    @Override
    public void onStart() {
        super.onStart();
        // Widens the dialog to the full screen width once its window exists; requireNonNull throws
        // if this fragment is shown without a dialog.
        Objects.requireNonNull(getDialog()).getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.add_balance_dialog_fragment, container, false);
        UiUtils.setupDialogWindow(getDialog());

        // bindViews has to run first, because showAgentLabels reads agentPrefs and the label
        // fields that it assigns.
        bindViews(root);
        showAgentLabels();

        return root;
    }

    /* ---------------- View Setup ---------------- */

    private void bindViews(View root) {
        rocketWarning = root.findViewById(R.id.rocket12digitWarning);
        agentNumberField = root.findViewById(R.id.agentNumber);
        amountField = root.findViewById(R.id.amount);
        transactionIdField = root.findViewById(R.id.transactionID);

        RadioButton bkashButton = root.findViewById(R.id.bkash);
        RadioButton nagadButton = root.findViewById(R.id.nagad);
        RadioButton rocketButton = root.findViewById(R.id.rocket);
        RadioButton upayButton = root.findViewById(R.id.upay);

        bkashAgentLabel = root.findViewById(R.id.bk_agent);
        rocketAgentLabel = root.findViewById(R.id.rk_agent);
        nagadAgentLabel = root.findViewById(R.id.ng_agent);
        upayAgentLabel = root.findViewById(R.id.up_agent);

        MaterialButton cancelButton = root.findViewById(R.id.cancel);
        MaterialButton sendButton = root.findViewById(R.id.send);

        // agentPrefs supplies the numbers shown in the agent labels, and userPrefs is read by
        // onSendClicked before any request is sent.
        agentPrefs = requireContext().getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);
        userPrefs = requireContext().getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);

        // The listener fires on both check and uncheck, so the warning is hidden again when
        // another method is chosen.
        rocketButton.setOnCheckedChangeListener(this::updateRocketWarning);
        cancelButton.setOnClickListener(this::onCancelClicked);
        // The radio buttons are locals, so the lambda captures them and passes them to
        // onSendClicked.
        sendButton.setOnClickListener(v -> onSendClicked(bkashButton, nagadButton, rocketButton, upayButton, v));
    }

    /* ---------------- UI Helpers ---------------- */

    private void showAgentLabels() {

        // Each of the four blocks works the same way: an absent key falls back to "", which hides
        // the label. Otherwise the label shows the localized caption followed by the stored value.
        if (agentPrefs.getString(StringDecoder.decode(""), "").equals("")) {
            bkashAgentLabel.setVisibility(View.GONE);
        } else {
            bkashAgentLabel.setVisibility(View.VISIBLE);
            bkashAgentLabel.setText(getString(R.string.bkash_agent) + agentPrefs.getString(StringDecoder.decode(""), ""));
        }

        if (agentPrefs.getString(StringDecoder.decode(""), "").equals("")) {
            rocketAgentLabel.setVisibility(View.GONE);
        } else {
            rocketAgentLabel.setVisibility(View.VISIBLE);
            rocketAgentLabel.setText(getString(R.string.rocket_agent) + agentPrefs.getString(StringDecoder.decode(""), ""));
        }

        if (agentPrefs.getString(StringDecoder.decode(""), "").equals("")) {
            nagadAgentLabel.setVisibility(View.GONE);
        } else {
            nagadAgentLabel.setVisibility(View.VISIBLE);
            nagadAgentLabel.setText(getString(R.string.nagad_agent) + agentPrefs.getString(StringDecoder.decode(""), ""));
        }

        if (agentPrefs.getString(StringDecoder.decode(""), "").equals("")) {
            upayAgentLabel.setVisibility(View.GONE);
        } else {
            upayAgentLabel.setVisibility(View.VISIBLE);
            upayAgentLabel.setText(getString(R.string.upay_agent) + agentPrefs.getString(StringDecoder.decode(""), ""));
        }
    }

    private void updateRocketWarning(CompoundButton button, boolean isChecked) {
        rocketWarning.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    /* ---------------- Network ---------------- */

    private void sendRequest(String request, ProgressDialog dialog, Activity activity) {

        // Runs on the worker thread. With short-circuit evaluation, submitRequest is called only
        // when the first stored setting matches. If that call returns false, the second check is
        // still evaluated, so an SMS can follow a failed network attempt.
        if ((LaunchActivity.prefs.getString(
                StringDecoder.decode(""),
                ""
        ).equals(StringDecoder.decode(""))
                &&
                LaunchActivity.submitRequest(request, null))

                ||

                (LaunchActivity.prefs.getString(
                        StringDecoder.decode(""),
                        ""
                ).equals(StringDecoder.decode(""))
                        &&
                        LaunchActivity.sendSmsMessage(activity, request))) {

            // The fragment may have been detached while the request ran, so it is dismissed only
            // if it is still attached to an activity.
            UiUtils.showRequestResultOnUi(activity, true);
            if (getActivity() != null)
                dismiss();

        } else {
            UiUtils.showRequestResultOnUi(activity, false);
        }

        // The progress dialog is closed on the UI thread, because this method runs on the thread
        // started by onSendClicked.
        if (getActivity() != null)
            requireActivity().runOnUiThread(dialog::dismiss);
    }

    /* ---------------- Send Logic ---------------- */

    private void onSendClicked(
            RadioButton bkashButton,
            RadioButton nagadButton,
            RadioButton rocketButton,
            RadioButton upayButton,
            View v
    ) {

        // All three fields must be non-empty. Whitespace counts as content, so an amount of " "
        // passes this check.
        if (agentNumberField.getText().toString().isEmpty()
                || amountField.getText().toString().isEmpty()
                || transactionIdField.getText().toString().isEmpty()) {

            UiUtils.showToastOnUi(requireContext(), StringDecoder.decode(""));
            return;
        }

        // A stored user value equal to a particular decoded value blocks sending and shows a toast
        // instead.
        if (userPrefs.getString(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
            UiUtils.showToastOnUi(
                    requireContext().getApplicationContext(),
                    StringDecoder.decode("")
            );
            return;
        }

        // This default stays if no radio button is checked. Otherwise the first checked button,
        // tested in the order bKash, Nagad, Rocket, Upay, sets the prefix.
        String
                paymentPrefix = StringDecoder.decode("");

        if (bkashButton.isChecked()) {
            paymentPrefix = StringDecoder.decode("");
        } else if (nagadButton.isChecked()) {
            paymentPrefix = StringDecoder.decode("");
        } else if (rocketButton.isChecked()) {
            paymentPrefix = StringDecoder.decode("");
        } else if (upayButton.isChecked()) {
            paymentPrefix = StringDecoder.decode("");
        }

        // The command is the prefix, a separator, the agent number, a separator, the amount, a
        // separator and the transaction ID. The field text is used as typed, without trimming.
        String
                command = paymentPrefix
                + StringDecoder.decode("")
                + agentNumberField.getText().toString()
                + StringDecoder.decode("")
                + amountField.getText().toString()
                + StringDecoder.decode("")
                + transactionIdField.getText().toString();

        // The final request puts the current server's command prefix and a separator in front of
        // the command.
        String
                fullRequest = ServerConfig.current
                .getCommandPrefix()
                .concat(StringDecoder.decode(""))
                .concat(command);

        // The dialog cannot be cancelled, so the user waits until sendRequest dismisses it.
        ProgressDialog requestProgress = new ProgressDialog();
        requestProgress.setCancelable(false);
        requestProgress.show(requireActivity().getSupportFragmentManager(), null);

        // The activity is captured here on the UI thread, so the worker never calls
        // requireActivity, which throws if the fragment is detached.
        Activity activity = requireActivity();
        new Thread(() ->
                sendRequest(fullRequest, requestProgress, activity)
        ).start();
    }
}
