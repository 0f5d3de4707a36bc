/*
 * Collects a number, name, optional password and level in a dialog, checks a stored balance
 * against the level's cost, and posts the data as JSON to the server with OkHttp. setupViews runs
 * from onCreateView: it first dismisses the dialog when a session value does not match, then binds
 * the widgets and fills the level spinner according to a stored plan id. The spinner listener
 * keeps selectedLevel up to date, and onAddClicked passes it to hasEnoughBalance and then writes
 * it into the request. While the request runs, the buttons are hidden behind the progress bar. A
 * failure or a non-200 reply brings them back, and a success dismisses the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.dtuserapp.SamApplication;
import sam.technology.mytcomuserapp.R;

public class RegistrationDialog extends DialogFragment {
    private EditText numberInput;
    private EditText nameInput;
    private Spinner levelSpinner;
    private EditText passwordInput;
    private MaterialButton closeButton;
    private MaterialButton addButton;

    private ProgressBar progressBar;

    /**
     * Holds the number parsed from the spinner's current label and stays 0 until the listener
     * fires. With 0, hasEnoughBalance indexes -1, throws internally and returns false.
     */
    private double selectedLevel = 0;
    /**
     * Spinner items appended by setupViews. Their count depends on which plan branch matched, and
     * no match leaves the list empty.
     */
    private final ArrayList<String> levelOptions = new ArrayList<>();

    /**
     * Splits a stored preference string on a decoded separator and returns the piece at a 1-based
     * position, so index 2 gives the second piece. An index past the piece count throws
     * IndexOutOfBoundsException, which the spinner listener does not catch.
     */
    private String getLevelOption(int index) {
        return new ArrayList<>(Arrays.asList(LaunchActivity.prefs
                .getString(StringDecoder.decode(""), "")
                .split(StringDecoder.decode(""))))
                .get(index - 1);
    }

    private void setupViews(View dialogView) {
        // requireNonNull throws NullPointerException if the session entry is absent. A
        // non-matching value returns before any widget field is assigned, so those fields stay
        // null.
        if (!Objects.requireNonNull(LaunchActivity.sessionData.get(StringDecoder.decode("")))
                .toString().equalsIgnoreCase(StringDecoder.decode(""))) {
            UiUtils.showToastOnUi(this.requireContext(), this.getString(R.string.account_disabled_error));
            this.dismiss();
            return;
        }

        numberInput = dialogView.findViewById(R.id.number);
        nameInput = dialogView.findViewById(R.id.name);
        levelSpinner = dialogView.findViewById(R.id.levelSpinner);
        passwordInput = dialogView.findViewById(R.id.portalPass);
        closeButton = dialogView.findViewById(R.id.closeBtn);
        addButton = dialogView.findViewById(R.id.add_new);
        progressBar = dialogView.findViewById(R.id.progressBar);
        TextView costText = dialogView.findViewById(R.id.levelCharge);
        closeButton.setOnClickListener(view -> onCancelClicked(view));
        addButton.setOnClickListener(view -> onAddClicked(view));

        // The matched plan id decides how many options are added, from five down to one. Any other
        // id adds none.
        String planId = LaunchActivity.prefs.getString(StringDecoder.decode(""), "");
        if (planId.equals(StringDecoder.decode(""))) {
            levelOptions.add(StringDecoder.decode(""));
            levelOptions.add(StringDecoder.decode(""));
            levelOptions.add(StringDecoder.decode(""));
            levelOptions.add(StringDecoder.decode(""));
            levelOptions.add(StringDecoder.decode(""));
        } else if (planId.equals(StringDecoder.decode(""))) {
            levelOptions.add(StringDecoder.decode(""));
            levelOptions.add(StringDecoder.decode(""));
            levelOptions.add(StringDecoder.decode(""));
            levelOptions.add(StringDecoder.decode(""));
        } else if (planId.equals(StringDecoder.decode(""))) {
            levelOptions.add(StringDecoder.decode(""));
            levelOptions.add(StringDecoder.decode(""));
            levelOptions.add(StringDecoder.decode(""));
        } else if (planId.equals(StringDecoder.decode(""))) {
            levelOptions.add(StringDecoder.decode(""));
            levelOptions.add(StringDecoder.decode(""));
        } else if (planId.equals(StringDecoder.decode(""))) {
            levelOptions.add(StringDecoder.decode(""));
        }

        levelSpinner.setAdapter(new ArrayAdapter(this.requireActivity().getBaseContext(), android.R.layout.simple_spinner_dropdown_item, levelOptions));
        StringDecoder.decode("");
        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Strips whatever the decoded regex matches from the label and parses the rest as
                // a double. A label that still contains non-numeric text makes parseDouble throw
                // NumberFormatException inside the listener.
                selectedLevel = Double.parseDouble(levelSpinner.getSelectedItem().toString()
                        .replaceAll(StringDecoder.decode(""), ""));
                String selectedOption = levelSpinner.getSelectedItem().toString();
                // Each recognised label fills the cost text with a template whose placeholder is
                // replaced by the stored piece at positions 2 through 6. An unrecognised label
                // leaves the previous text in place.
                if (selectedOption.equals(StringDecoder.decode(""))) {
                    costText.setText(StringDecoder.decode("")
                            .replace(StringDecoder.decode(""), RegistrationDialog.this.getLevelOption(2)));
                } else if (selectedOption.equals(StringDecoder.decode(""))) {
                    costText.setText(StringDecoder.decode("")
                            .replace(StringDecoder.decode(""), RegistrationDialog.this.getLevelOption(3)));
                } else if (selectedOption.equals(StringDecoder.decode(""))) {
                    costText.setText(StringDecoder.decode("")
                            .replace(StringDecoder.decode(""), RegistrationDialog.this.getLevelOption(4)));
                } else if (selectedOption.equals(StringDecoder.decode(""))) {
                    costText.setText(StringDecoder.decode("")
                            .replace(StringDecoder.decode(""), RegistrationDialog.this.getLevelOption(5)));
                } else if (selectedOption.equals(StringDecoder.decode(""))) {
                    costText.setText(StringDecoder.decode("")
                            .replace(StringDecoder.decode(""), RegistrationDialog.this.getLevelOption(6)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void onCancelClicked(View view) {
        this.dismiss();
    }

    /**
     * Compares a session balance against a base cost plus the cost stored for the chosen level.
     * Any exception, such as a missing session entry, a non-numeric value or an index out of
     * range, is swallowed and yields false, so the caller treats bad data as not enough balance.
     */
    private static boolean hasEnoughBalance(double level) {
        boolean hasEnough = false;

        try {
            // Both lists come from preference strings split on a decoded separator. An absent
            // preference gives the default of an empty string.
            ArrayList<String> fireData = new ArrayList<>(Arrays.asList(LaunchActivity.prefs
                    .getString(StringDecoder.decode(""), "")
                    .split(StringDecoder.decode(""))));
            ArrayList<String> localData = new ArrayList<>(Arrays.asList(LaunchActivity.prefs
                    .getString(StringDecoder.decode(""), "")
                    .split(StringDecoder.decode(""))));
            String levelCost;

            // A non-empty session value is used as the cost directly, otherwise it is looked up by level
            if (LaunchActivity.sessionData.containsKey(StringDecoder.decode(""))
                    && !Objects.requireNonNull(LaunchActivity.sessionData.get(StringDecoder.decode(""))).toString().equals("")) {
                levelCost = Objects.requireNonNull(LaunchActivity.sessionData.get(StringDecoder.decode(""))).toString();
            } else {
                // Uses the session value as a 1-based index into fireData, so a stored 2 reads
                // element 1.
                levelCost = fireData.get((int) (Double.parseDouble(Objects.requireNonNull(LaunchActivity.sessionData.get(StringDecoder.decode(""))).toString()) - 1));
            }

            // The level is also 1-based: level 3.0 becomes index 2.
            String selectedCost = localData.get((int) (level - 1));
            // The balance must cover both costs together. With a balance of 50, a base cost of 20
            // and a level cost of 30, the check passes because 50 >= 50, while a balance of 49
            // fails.
            if (Double.parseDouble(Objects.requireNonNull(LaunchActivity.sessionData.get(StringDecoder.decode("")))
                    .toString()) >= Double.parseDouble(levelCost)
                    + Double.parseDouble(selectedCost)) {
                hasEnough = true;
            }
        } catch (Exception ex) {

        }
        return hasEnough;
    }

    /**
     * Validates the number and then the balance, builds the JSON body and sends it asynchronously.
     * Each failed check shows a toast and leaves the dialog open for another try.
     */
    private void onAddClicked(View view) {
        if (numberInput.getText().toString().equals("")) {
            UiUtils.showToastOnUi(this.requireContext().getApplicationContext(),
                    StringDecoder.decode(""));
            return;
        }

        if (!hasEnoughBalance(selectedLevel)) {
            UiUtils.showToastOnUi(this.requireContext().getApplicationContext(),
                    StringDecoder.decode(""));
            return;
        }

        JSONObject jsonRequestBody = new JSONObject();
        try {
            // Removes a decoded substring from the typed number before it is stored in the body.
            jsonRequestBody.put(StringDecoder.decode(""),
                    numberInput.getText().toString().replace(StringDecoder.decode(""), ""));
            jsonRequestBody.put(StringDecoder.decode(""),
                    nameInput.getText().toString());
            // The password key is added only when the field has text, so an empty password sends
            // no such key at all.
            if (!passwordInput.getText().toString().equals("")) {
                jsonRequestBody.put(StringDecoder.decode(""),
                        passwordInput.getText().toString());
            }
            // The cast to long drops any fraction, so a selected 3.0 is sent as 3.
            jsonRequestBody.put(StringDecoder.decode(""),
                    String.valueOf((long) selectedLevel));
        } catch (JSONException e) {
            UiUtils.showToastOnUi(this.requireContext(), e.getMessage());
            return;
        }

        // Hiding both buttons prevents a second submit or a close while the call runs. Every error
        // path below makes them visible again.
        progressBar.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        // Builds a new client for each submit, with 30-second connect, read and write timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // The URL is the server base, then the project id, then a decoded path. The headers carry
        // a value derived from a resource string, an argument from the fragment's bundle, a local
        // time formatted with an English locale and the current epoch milliseconds.
        // requireArguments throws IllegalStateException if no bundle was set.
        Request request = new Request.Builder()
                .url(SamApplication.getServerUrl()
                        + this.getString(R.string.project_id)
                        + StringDecoder.decode(""))
                .header(StringDecoder.decode(""),
                        this.getString(R.string.firebase_database_url)
                                .replace(StringDecoder.decode(""), ""))
                .header(StringDecoder.decode(""), this.requireArguments().getString(StringDecoder.decode("")))
                .header(StringDecoder.decode(""),
                        new SimpleDateFormat(StringDecoder.decode(""), Locale.ENGLISH)
                                .format(Calendar.getInstance().getTime()))
                .header(StringDecoder.decode(""), String.valueOf(System.currentTimeMillis()))
                .post(RequestBody.create(jsonRequestBody.toString(),
                        MediaType.parse(StringDecoder.decode(""))))
                .build();

        // OkHttp calls these callbacks on a background thread, so every widget change is posted
        // through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Skips the UI update once the fragment is detached, because requireActivity would
                // otherwise throw.
                if (RegistrationDialog.this.getActivity() == null) {
                    return;
                }

                RegistrationDialog.this.requireActivity().runOnUiThread(() -> {
                    UiUtils.showToastOnUi(RegistrationDialog.this.requireContext().getApplicationContext(),
                            StringDecoder.decode("") + e.getMessage());
                    RegistrationDialog.this.progressBar.setVisibility(View.GONE);
                    RegistrationDialog.this.addButton.setVisibility(View.VISIBLE);
                    RegistrationDialog.this.closeButton.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (RegistrationDialog.this.getActivity() == null) {
                    // Closes the response to release the connection when the body will not be
                    // read.
                    response.close();
                    return;
                }
                String responseText;
                try {
                    // Reads the body on the background thread, and string() consumes it. A read
                    // error is routed to onFailure so the UI is restored the same way as for a
                    // network failure.
                    responseText = Objects.requireNonNull(response.body()).string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }

                RegistrationDialog.this.requireActivity().runOnUiThread(() -> {
                    try {
                        // Only an exact 200 counts as success, so other 2xx codes also take the
                        // error path and show the raw response text.
                        if (response.code() != 200) {
                            UiUtils.showToastOnUi(RegistrationDialog.this.requireContext().getApplicationContext(),
                                    StringDecoder.decode("") + responseText);
                            RegistrationDialog.this.progressBar.setVisibility(View.GONE);
                            RegistrationDialog.this.addButton.setVisibility(View.VISIBLE);
                            RegistrationDialog.this.closeButton.setVisibility(View.VISIBLE);
                            return;
                        }

                        // On success, the server's text itself is shown as the message before the
                        // dialog closes.
                        UiUtils.showToastOnUi(RegistrationDialog.this.requireContext().getApplicationContext(),
                                responseText);
                        RegistrationDialog.this.dismiss();
                    } catch (Exception ex) {
                        UiUtils.showToastOnUi(RegistrationDialog.this.requireContext(),
                                ex.getMessage());
                        RegistrationDialog.this.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, and requireNonNull then
        // throws. The window takes the full width, while its height follows the content.
        Dialog currentDialog = this.getDialog();
        Objects.requireNonNull(currentDialog);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.user_registration_dialog_fragment, container, false);
        UiUtils.setupDialogWindow(this.getDialog());
        // Turning off cancelation blocks back-press and outside-touch dismissal, so only the close
        // button or the request outcome can close the dialog.
        this.setCancelable(false);
        this.setupViews(dialogView);
        this.setCancelable(false);
        return dialogView;
    }
}
