/*
 * Collects a target number and an amount, builds a transfer command from the server's command
 * prefix, and sends it off the UI thread while a progress dialog that cannot be cancelled is
 * shown. onSendClicked checks the fields and starts a thread running sendRequest, which tries the
 * network submit or the SMS path and reports the outcome. onRequestDone then runs on the UI thread
 * to close the progress dialog and, only on success, broadcast an intent and close this dialog.
 * The number field can be prefilled from the fragment arguments.
 */
package app.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Objects;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.dtuserapp.ServerConfig;
import sam.technology.mytcomuserapp.R;

public class BalanceTransferDialog extends DialogFragment {

    /**
     * Read only when Send is pressed, so they hold whatever the user has typed by then.
     */
    private EditText numberField, amountField;

    @Override
    public void onStart() {
        super.onStart();
        // Widens the window to the screen width each time the dialog starts; requireNonNull fails
        // at once if the fragment is shown without a dialog.
        Objects.requireNonNull(getDialog()).getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_balance_transfer, container, false);
        // Runs before the view is returned, because the no-title window feature has to be
        // requested before the dialog's content is set.
        UiUtils.setupDialogWindow(getDialog());

        numberField = root.findViewById(R.id.transfer_number);
        amountField = root.findViewById(R.id.transfer_amount);
        Button cancelButton = root.findViewById(R.id.transfer_cancel);
        Button sendButton = root.findViewById(R.id.transfer_send);

        // Prefills the number only when the caller passed that argument; otherwise the field
        // starts empty.
        if (getArguments() != null && getArguments().containsKey(StringDecoder.decode("")))
            numberField.setText(requireArguments().getString(StringDecoder.decode("")));

        cancelButton.setOnClickListener(this::onCancelClicked);
        sendButton.setOnClickListener(this::onSendClicked);
        return root;
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    /* ---------------- Network ---------------- */

    private void sendRequest(String request, ProgressDialog dialog) {
        AppCompatActivity activity = requireActivity();

        // Short-circuit order: the network submit is tried first when its preference matches, and
        // SMS is attempted only if that branch was not taken or returned false.
        boolean sent = (LaunchActivity.prefs.getString(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))
                && LaunchActivity.submitRequest(request, null))
                || (LaunchActivity.prefs.getString(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))
                && LaunchActivity.sendSmsMessage(activity, request));

        // Runs on the worker thread; showRequestResultOnUi posts its toast to the UI thread
        // itself.
        UiUtils.showRequestResultOnUi(activity, sent);
        activity.runOnUiThread(() -> onRequestDone(activity, sent, dialog));
    }

    private void onRequestDone(AppCompatActivity activity, boolean sent, ProgressDialog dialog) {
        dialog.dismiss();
        // On failure the transfer dialog stays open with its fields filled, so the user can retry;
        // the progress dialog is closed either way.
        if (!sent) return;
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(StringDecoder.decode("")));
        dismiss();
    }

    /* ---------------- Send Logic ---------------- */

    private void onSendClicked(View v) {

        // Both fields must be non-empty; nothing else about the amount is checked, so any text the
        // field accepts goes into the command.
        if (numberField.getText().toString().isEmpty() || amountField.getText().toString().isEmpty()) {
            UiUtils.showToastOnUi(requireContext(), getString(R.string.transfer_fill_fields));
            return;
        }

        // Command layout is prefix, separator, number, separator, amount, with the prefix read
        // from the stored settings on every send.
        String request = ServerConfig.current
                .getCommandPrefix()
                .concat(StringDecoder.decode(""))
                .concat(numberField.getText().toString())
                .concat(StringDecoder.decode(""))
                .concat(amountField.getText().toString());

        ProgressDialog requestProgress = new ProgressDialog();
        // It cannot be cancelled while the worker thread still holds it; onRequestDone dismisses
        // it.
        requestProgress.setCancelable(false);
        requestProgress.show(requireActivity().getSupportFragmentManager(), null);

        // A plain thread keeps the network or SMS call off the UI thread.
        new Thread(() ->
                sendRequest(request, requestProgress)
        ).start();
    }
}
