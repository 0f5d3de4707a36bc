/*
 * Lists the entries of LaunchActivity.offerItems one line each and opens the link of the tapped
 * entry with an ACTION_VIEW intent. The adapter and the click handler read the same list, so a
 * position maps straight to its map. The close button only dismisses the dialog.
 */
package app.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.mytcomuserapp.R;

public class VideosDialog extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        // Full-width window with its height fitted to the content, set each time the dialog
        // starts.
        Objects.requireNonNull(getDialog()).getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_videos, container, false);
        UiUtils.setupDialogWindow(getDialog());

        ListView videoList = root.findViewById(R.id.videos_list);
        // SimpleAdapter shows, in text1, the value stored under one key of each map.
        videoList.setAdapter(new SimpleAdapter(requireContext(), LaunchActivity.offerItems,
                android.R.layout.simple_list_item_1,
                new String[]{StringDecoder.decode("")}, new int[]{android.R.id.text1}));
        videoList.setOnItemClickListener(this::onVideoClicked);
        root.findViewById(R.id.videos_close).setOnClickListener(view -> dismiss());
        return root;
    }

    private void onVideoClicked(AdapterView<?> parent, View view, int position, long id) {
        // Whatever the map holds is turned into a string and parsed as a URI, and the system picks
        // the app that opens it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(
                LaunchActivity.offerItems.get(position).get(StringDecoder.decode(""))))));
    }
}
