/*
 * Inflates the finished layout and wires its button to send the "FINISHED_FRAGMENT_TAG_EXIT" event
 * to the hosting SignupActivity. The activity reference is taken in onAttach, which the framework
 * calls before onCreateView, so the click listener always has it.
 */
package com.velnenor.xperiabeta.signup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Finished screen shown after a successful signup. Its single button closes the activity.
 */
public class FinishedFragment extends Fragment {
    private SignupActivity mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_finished, container, false);
        Button finishedButton = (Button) view.findViewById(R.id.finished_button);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SignupActivity.onChangeFragmentEvent matches this exact string; the tests show
                // that the click leaves the activity finishing.
                mCallback.onChangeFragmentEvent("FINISHED_FRAGMENT_TAG_EXIT");
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host fails at attach time with a clear message, not later at click time with a
        // cast error.
        if (!(activity instanceof SignupActivity)) {
            throw new RuntimeException("FinishedFragment must be contained in a SignupActivity");
        }
        mCallback = (SignupActivity) activity;
    }
}
