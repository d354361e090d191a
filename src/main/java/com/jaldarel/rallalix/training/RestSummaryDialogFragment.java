/*
 * Shows a full-screen summary after a rest: a list built from three lists of exercise names,
 * preview ids and counts, plus the elapsed time. newInstance packs everything into the argument
 * Bundle. onCreate unpacks the lists into fields, and onCreateView hands them to the adapter and
 * formats the time, so the fragment has to be made through newInstance. The cancel button closes
 * the dialog.
 */
package com.jaldarel.rallalix.training;

import adapters.RestSummaryAdapter;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldarel.rallalix.R;

import java.util.ArrayList;

public class RestSummaryDialogFragment extends DialogFragment {

    private ArrayList exerciseNames;
    private ArrayList previewIds;
    private ArrayList counts;

    /**
     * Values go in the argument Bundle rather than only in fields, so the framework can give them
     * back when it recreates the fragment; the lists must hold Strings and Integers to be read
     * back by the typed getters.
     */
    static RestSummaryDialogFragment
    newInstance(ArrayList exerciseNames, ArrayList previewIds, ArrayList counts, float time) {
        RestSummaryDialogFragment f = new RestSummaryDialogFragment();

        Bundle args = new Bundle();

        args.putStringArrayList("names", exerciseNames);
        args.putIntegerArrayList("previews", previewIds);
        args.putIntegerArrayList("counts", counts);
        args.putFloat("time", time);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exerciseNames = getArguments().getStringArrayList("names");
        previewIds = getArguments().getIntegerArrayList("previews");
        counts = getArguments().getIntegerArrayList("counts");

        // The style is set here, before the dialog is built, so that it takes effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rest_summary,
                container, false);

        RecyclerView rv = view.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        RestSummaryAdapter adapter = new RestSummaryAdapter(getActivity(), exerciseNames, previewIds, counts);
        rv.setAdapter(adapter);
        TextView time = view.findViewById(R.id.summary_time);
        // The time is read straight from the arguments, not from a field; the float fills the
        // format specifier in summary_time.
        time.setText(String.format(getString(R.string.summary_time), getArguments().getFloat("time")));

        Button button = view.findViewById(R.id.cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss closes the dialog even after the activity has saved its
                // state, where plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });

        return view;
    }
}
