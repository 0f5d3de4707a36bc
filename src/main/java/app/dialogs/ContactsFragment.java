/*
 * Shows a dialog listing the device's phone contacts and copies the number of the tapped contact
 * into an EditText owned by the host activity. onViewCreated first checks a permission; without
 * it, it shows an alert offering a permission request and dismisses itself. Otherwise getContacts
 * loads every phone row into a list of maps, which the nested adapter renders. A search field
 * swaps in a new adapter over a filtered sublist on each text change. The target field's id is
 * kept in the arguments so the field can be found again after the fragment is recreated.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import sam.technology.mytcomuserapp.R;

public class ContactsFragment extends DialogFragment {

    /**
     * Target for the chosen number: set by the one-argument constructor, or looked up by id in
     * onViewCreated after recreation.
     */
    private EditText numberField;

    /**
     * The framework recreates fragments through this constructor, leaving numberField null until
     * onViewCreated restores it from the arguments.
     */
    public ContactsFragment() {
    }

    public ContactsFragment(EditText numberField) {
        this.numberField = numberField;
        Bundle arguments = new Bundle();
        // Saving the id, not the view, lets a recreated fragment find the field again.
        arguments.putInt(StringDecoder.decode(""), numberField.getId());
        setArguments(arguments);
    }


    /**
     * Only the activity is used; the dialog and button index from the click callback are ignored,
     * and the request code is 0.
     */
    private static void requestContactsPermission(Activity activity, DialogInterface dialogInterface, int i) {
        UiUtils.requestPermissions(activity, new String[]{StringDecoder.decode("")}, 0);
    }

    /**
     * Closes the dialog without changing the target field.
     */
    private void onTitleClicked(View v) {
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        Objects.requireNonNull(dialog);
        // Makes the dialog span the full width with content height; requireNonNull fails early if
        // no dialog exists.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // findViewById returns null if the activity no longer holds a view with this id.
        if (numberField == null)
            numberField = requireActivity().findViewById(requireArguments().getInt(StringDecoder.decode("")));

        // With this, the dialog closes only through the title, a contact tap or the permission
        // path.
        setCancelable(false);

        if (!UiUtils.hasPermission(requireContext(), StringDecoder.decode(""))) {

            // Captured now because the button callback runs after this fragment has been
            // dismissed.
            Activity activity = requireActivity();

            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.permission_required)
                    .setMessage(R.string.need_phonebook_permission_details)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(StringDecoder.decode(""), (dialogInterface, i) -> requestContactsPermission(activity, dialogInterface, i))
                    .create()
                    .show();
            // The alert stays on screen on its own; the contact list is never built without the
            // permission.
            dismiss();
            return;
        }

        // Unfiltered master list; every filter pass reads from it, so clearing the query restores
        // all rows.
        final ArrayList<HashMap<String, Object>> contacts = new ArrayList<>(getContacts());


        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        EditText search = view.findViewById(R.id.search);

        recyclerView.setAdapter(new ContactsAdapter(contacts));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

       
        view.findViewById(R.id.title).setOnClickListener(this::onTitleClicked);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty())
                    recyclerView.setAdapter(new ContactsAdapter(contacts));
                else {
                    ArrayList<HashMap<String, Object>> filtered = new ArrayList<>();

                    // Case-insensitive substring test on two stored values, so "an" matches
                    // "Anna"; a contact missing either value makes requireNonNull throw.
                    for (HashMap<String, Object> contact : contacts)
                        if (Objects.requireNonNull(contact.get(StringDecoder.decode(""))).toString().toLowerCase().contains(s.toString().toLowerCase())
                                || Objects.requireNonNull(contact.get(StringDecoder.decode(""))).toString().toLowerCase().contains(s.toString().toLowerCase()))
                            filtered.add(contact);

                    // A fresh adapter is set on each keystroke instead of updating the current
                    // one.
                    recyclerView.setAdapter(new ContactsAdapter(filtered));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


    }

    public ArrayList<HashMap<String, Object>> getContacts() {

        // Reads every phone row with no projection or selection, ordered by a decoded sort clause;
        // a contact with several numbers yields one row per number.
        Cursor cursor = requireActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, StringDecoder.decode(""));

        // Positions before the first row so the loop's first moveToNext lands on row 0.
        cursor.moveToPosition(-1);

        ArrayList<HashMap<String, Object>> contacts = new ArrayList<>();

        while (cursor.moveToNext()) {

            String contactName = cursor.getString(cursor.getColumnIndexOrThrow(StringDecoder.decode("")));
            // Strips every match of two decoded patterns from the number; getColumnIndexOrThrow
            // throws if the column is absent.
            String contactNumber = cursor.getString(cursor.getColumnIndexOrThrow(StringDecoder.decode("")))
                    .replaceAll(StringDecoder.decode(""), "")
                    .replaceAll(StringDecoder.decode(""), "");

            // Only the first two characters are dropped, whatever the length of the matched
            // prefix.
            if (contactNumber.startsWith(StringDecoder.decode("")))
                contactNumber = contactNumber.substring(2);

            final HashMap<String, Object> contact = new HashMap<>();

            contact.put(StringDecoder.decode(""), contactName);
            contact.put(StringDecoder.decode(""), contactNumber);
            contacts.add(contact);

        }
        // The maps hold plain strings, so the returned list stays valid after the cursor closes.
        cursor.close();

        return contacts;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.contacts_view, viewGroup, false);
    }

    /**
     * Renders one card per map; the list it holds is never modified, only replaced by a new
     * adapter.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {
        ArrayList<HashMap<String, Object>> contacts;

        public ContactsAdapter(ArrayList<HashMap<String, Object>> contacts) {
            this.contacts = contacts;
        }

        /**
         * Takes the number as shown in the row, so a row whose number failed to bind writes an
         * empty string.
         */
        private void selectContact(TextView contactNumber, View view) {
            numberField.setText(contactNumber.getText().toString());
            dismiss();
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            View v = holder.itemView;

            CardView cardView = v.findViewById(R.id.cardView);
            TextView contactName = v.findViewById(R.id.contactName);
            TextView contactNumber = v.findViewById(R.id.contactNumber);

            // A missing value shows as empty text, which also clears text left over in a recycled
            // view.
            try {
                contactName.setText(Objects.requireNonNull(contacts.get(position).get(StringDecoder.decode(""))).toString());
            } catch (Exception ignored) {
                contactName.setText("");
            }
            try {
                contactNumber.setText(Objects.requireNonNull(contacts.get(position).get(StringDecoder.decode(""))).toString());
            } catch (Exception ignored) {
                contactNumber.setText("");
            }
            // Rebound on each bind so a recycled card selects the number of its current row.
            cardView.setOnClickListener(view -> selectContact(contactNumber, view));

        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = requireActivity().getLayoutInflater().inflate(R.layout.contacts_custom_layout, parent, false);
            // Full-width rows with content height.
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return new ContactViewHolder(v);
        }

        /**
         * Holds no view references; onBindViewHolder looks the child views up on each bind.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            public ContactViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

}
