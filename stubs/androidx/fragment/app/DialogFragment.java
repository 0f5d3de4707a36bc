// Stand-in for AndroidX DialogFragment (not served as a jar): the platform android.app.DialogFragment with the
// require* accessors, and the view put into the dialog before onViewCreated runs, so that a setShowsDialog(false)
// called there still shows it (the platform would only set it as content in onActivityCreated, and skip it then).
// As in AndroidX, a dialog dismissed early (say in onViewCreated) stays in getDialog() until the view is destroyed.
package androidx.fragment.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

public class DialogFragment extends android.app.DialogFragment {
    private Dialog dismissed;

    @Override
    public Dialog getDialog() {
        Dialog dialog = super.getDialog();
        return dialog != null ? dialog : dismissed;
    }

    @Override
    public void dismiss() {
        dismissed = super.getDialog();
        super.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissed = null;
    }

    public AppCompatActivity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) throw new IllegalStateException(this + " has no activity");
        return (AppCompatActivity) activity;
    }

    public Context requireContext() {
        Context context = getContext();
        if (context == null) throw new IllegalStateException(this + " has no context");
        return context;
    }

    public Bundle requireArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) throw new IllegalStateException(this + " has no arguments");
        return arguments;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        if (getShowsDialog() && dialog != null && view.getParent() == null) dialog.setContentView(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // the platform sets the view as the dialog's content and wires the dialog, only while it shows a dialog
        View view = getView();
        boolean showsDialog = getShowsDialog();
        if (view != null && view.getParent() != null && super.getDialog() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            setShowsDialog(true);
        } else if (super.getDialog() == null) setShowsDialog(false); // dismissed already: nothing to wire
        super.onActivityCreated(savedInstanceState);
        setShowsDialog(showsDialog);
    }
}
