/*
 * Shows the beta program's important-information screen inside SignupActivity. It has a Next
 * button that asks the activity to move on to the signup screen, and a terms text with a clickable
 * privacy policy span. Android calls onAttach before onCreateView, so the activity reference the
 * button uses is stored before the views are wired.
 */
package com.velnenor.xperiabeta.signup;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * The Important Info fragment is displayed with important information about the BETA program.
 */
public class ImportantInfoFragment extends Fragment {
    /**
     * SignupActivity looks the fragment up by this tag in onBackPressed to clear the toolbar when
     * this screen is showing.
     */
    public static final String IMPORTANT_INFO_FRAGMENT_TAG = "IMPORTANT_INFO_FRAGMENT_TAG";
    private View mTopView;
    private SignupActivity mCallback;
    private Button mNextButton;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        mTopView = inflater.inflate(R.layout.fragment_important_info, container, false);
        setupNextButton();
        // Both setup steps look up views in mTopView, so they must run after the inflate.
        setupTermsAndConditions();

        return mTopView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host fails here at attach time, because the Next button calls
        // SignupActivity.onChangeFragmentEvent.
        if (!(activity instanceof SignupActivity)) {
            throw new RuntimeException("ImportantInfoFragment must be contained in a SignupActivity");
        }
        mCallback = (SignupActivity) activity;
    }

    private void setupNextButton() {
        mNextButton = (Button) mTopView.findViewById(R.id.next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity replaces this fragment with SignupFragment and adds that change to
                // the back stack, so Back returns to this screen.
                mCallback.onChangeFragmentEvent(SignupFragment.SIGNUP_FRAGMENT_TAG);
            }
        });
    }

    /**
     * Handle the "Terms and conditions" link. Implements so the "Privacy policy" part of the text is
     * colored and will bring user to the privacy policy page upon click.
     */
    public void setupTermsAndConditions() {
        String lastPartText = getString(R.string.terms_of_use);
        SpannableString termsOfUse = new SpannableString(lastPartText);
        WebLinkSpan privacyPolicySpan = new WebLinkSpan(R.string.privacy_policy, R.string.privacy_policy_link);
        privacyPolicySpan.applySpan(getResources(), termsOfUse);

        TextView termsOfUseText = (TextView) mTopView.findViewById(R.id.terms_of_use_text);
        termsOfUseText.setText(termsOfUse);
        // LinkMovementMethod makes the clickable span in the text respond to taps. The transparent
        // highlight keeps a colored box from showing on the pressed link.
        termsOfUseText.setMovementMethod(LinkMovementMethod.getInstance());
        termsOfUseText.setHighlightColor(Color.TRANSPARENT);
    }
}
