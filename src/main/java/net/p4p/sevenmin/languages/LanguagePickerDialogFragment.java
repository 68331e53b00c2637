/*
 * Shows the language list as a title-less dialog: onCreateView puts a LanguageAdapter into a
 * vertical RecyclerView with this fragment as the adapter's listener, and a selection dismisses
 * the dialog and forwards the event to an optional dismiss listener.
 */
package net.p4p.sevenmin.languages;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import net.p4p.sevenmin.R;

public class LanguagePickerDialogFragment extends DialogFragment implements LanguageAdapter.LanguageSelectedListener {

    private static final String TAG = LanguagePickerDialogFragment.class.getName();

    // Class members
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private LanguageAdapter mAdapter;
    private DialogInterface.OnDismissListener onDismissListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_language_picker_dialog, container, false);

        // Recycler View
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.languages_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        // Passing this fragment as the adapter's LanguageSelectedListener links list selection to
        // languageSelected below.
        mAdapter = new LanguageAdapter(getActivity(), this);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Add the Translucent Flag
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Remove the Title Bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }


    // Language Picker Listener
    @Override
    public void languageSelected() {

        dismiss();
        // The stored listener is never set on the Dialog itself, so it fires only from this path,
        // not when the dialog closes any other way; it may be null.
        if(onDismissListener != null) {
            onDismissListener.onDismiss(getDialog());
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

}
