package com.velnenor.xperiabeta.signup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Welcome screen whose single button either advances to the important-info fragment or exits the
 * activity.
 */
public class WelcomeFragment extends Fragment {

    /**
     * A tag for the Fragment class name, this should be used by
     * activities for FragmentManager transactions involving this Fragment
     */
    public static final String WELCOME_FRAGMENT_TAG = "WELCOME_FRAGMENT_TAG";

    /**
     * Whether the button should exit the activity on click instead of moving to the next fragment.
     */
    private boolean mExitOnClick = false;

    /**
     * To make sure signup process have moved on.
     */
    private boolean mSignupInProgress = false;

    /**
     * Handles fragment switching in the SignupActivity whichever FragmentManager current owns
     * this fragment, using this callback ensures proper switching.
     */
    private SignupActivity mCallback;

    private Button mSignUpButton;

    public WelcomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        mSignUpButton = (Button) view.findViewById(R.id.sign_up_button);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mExitOnClick) {
                    // Guards against repeated taps requesting several fragment changes before this
                    // fragment leaves the screen.
                    if (!mSignupInProgress) {
                        mSignupInProgress = true;
                        mCallback.onChangeFragmentEvent(ImportantInfoFragment.IMPORTANT_INFO_FRAGMENT_TAG);
                    }
                } else {
                    mCallback.exit();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on resume so the button works again when the user returns to this fragment.
        mSignupInProgress = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mCallback is required for both the advance and exit actions, so any other host is
        // rejected.
        if (!(activity instanceof SignupActivity)) {
            throw new RuntimeException("WelcomeFragment must be contained in a SignupActivity");
        }
        mCallback = (SignupActivity) activity;
    }

    /**
     * Sets whether the button should exit the activity on click instead of moving to the next fragment.
     * @param  exit if true, clicking on the button exits the activity
     */
    public void setButtonAsExit(boolean exit) {
        // The flag affects clicks even before the view exists. The label changes only if the
        // button is already created.
        mExitOnClick = exit;
        if (mSignUpButton != null) {
            if (exit) {
                // Both branches re-enable the button, so calling this also ends any disabled
                // state.
                mSignUpButton.setEnabled(true);
                mSignUpButton.setText(R.string.button_sign_up_exit);
            } else {
                mSignUpButton.setEnabled(true);
                mSignUpButton.setText(R.string.button_next_txt);
            }
        }
    }

    /**
     * Sets whether the button should be loading or not.
     * @param  loading true if the button should indicate loading
     */
    public void setLoading(boolean loading) {
        // Exit mode is cleared whether or not loading is true. The button's enabled state is left
        // untouched.
        mExitOnClick = false;

        if (mSignUpButton != null) {
            if (loading) {
                mSignUpButton.setText(R.string.button_sign_up_loading);
            } else {
                mSignUpButton.setText(R.string.button_next_txt);
            }
        }
    }
}
