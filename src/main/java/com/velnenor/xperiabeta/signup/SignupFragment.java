/*
 * Builds the signup form, keeps the submit button's look in step with whether every required field
 * is filled, and on submit uploads the answers with device details in the background. onCreateView
 * inflates the layout into mTopView and wires the four spinners, the phone box, the link text and
 * the progress layout, and every later view lookup goes through mTopView. Spinner selections and
 * phone edits both call checkMandatoryFields and set the button alpha to 1.0 or 0.2. A submit
 * starts an AsyncTask that swaps the button for the progress layout, builds a SignupRecord, sends
 * it, and on success asks the hosting SignupActivity to switch fragments.
 */
package com.velnenor.xperiabeta.signup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Displays a form where the user can enter information used for signing up to the program.
 */
public class SignupFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * A tag for the Fragment class name, this should be used by
     * activities for FragmentManager transactions involving this Fragment
     */
    public static final String SIGNUP_FRAGMENT_TAG = "SIGNUP_FRAGMENT_TAG";

    /**
     * The delay for checking if the view and progress layout are ready.
     */
    private static final int WAIT_FOR_LAYOUT_DRAW_TIME = 100;

    /**
     * Handles fragment switching in the SignupActivity whichever FragmentManager currently owns
     * this fragment, using this callback ensures proper switching.
     */
    private SignupActivity mCallback;

    /**
     * Progress layout stacked on top of the submit button.
     */
    private LinearLayout mProgressLayout;

    /**
     * The layout of this fragment.
     */
    private View mTopView;

    /**
     * Set by setupSubmitButton and setupPhoneNumberBox; checkMandatoryFields and the listeners
     * read them, so both must be assigned before any listener can fire.
     */
    private Button mSubmitButton;
    private EditText mPhoneNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be assigned before the setup calls below, since each of them finds its views
        // through mTopView.
        mTopView = inflater.inflate(R.layout.fragment_signup, container, false);

        // The button is set up first and the phone box after the spinners: setting a prefilled
        // number fires afterTextChanged, which reads all four spinners and sets mSubmitButton's
        // alpha, so both must already exist.
        setupSubmitButton();
        // With no com.google accounts this list is empty, getSpinnerValue then returns an empty
        // string and the email counts as not filled.
        setSpinnerValues(R.id.signup_email_input, R.string.label_email, getEmailForGoogleAccounts());
        setSpinnerValues(R.id.signup_age_input, R.string.label_age, R.array.age_value_array);
        setSpinnerValues(R.id.signup_gender_input, R.string.label_gender, R.array.gender_value_array);
        setSpinnerValues(R.id.signup_tech_maturity_input, R.string.label_tech_maturity, R.array.tech_maturity_value_array);
        setupPhoneNumberBox();
        setupTermsOfUseAndPrivacyPolicyLinks();
        setupProgressLayout();

        return mTopView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no com.google account the email spinner would be empty, so a dialog is shown and
        // the activity finishes once it is dismissed.
        if (getEmailForGoogleAccounts().size() < 1) {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                    R.string.google_account_not_found_alertdialog_title,
                    R.string.google_account_not_found_alertdialog_message, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            getActivity().finish();
                        }
                    });
            alertDialogFragment.show(getActivity().getSupportFragmentManager(), "ALERTDIALOG_FRAGMENT_TAG");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time on any other host, because mCallback is later used to switch
        // fragments after a successful upload.
        if (!(activity instanceof SignupActivity)) {
            throw new RuntimeException("SignupFragment must be contained in a SignupActivity");
        }
        mCallback = (SignupActivity) activity;

    }

    /**
     * Fills the spinner inside the row inputRowId with the string array resource valueId, sets the
     * row's label, and registers this fragment so each selection re-checks the form. Each row
     * layout must contain views with the ids spinner and label.
     */
    private void setSpinnerValues(int inputRowId, int labelId, int valueId) {
        View root = mTopView.findViewById(inputRowId);
        Spinner spinner = (Spinner) root.findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter;
        adapter = ArrayAdapter.createFromResource(getActivity(), valueId, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        TextView label = (TextView) root.findViewById(R.id.label);
        label.setText(getString(labelId));
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * Same as the resource overload but takes a list built at runtime, used for the account email
     * addresses.
     */
    private void setSpinnerValues(int inputRowId, int labelId, ArrayList<String> values) {
        View root = mTopView.findViewById(inputRowId);
        Spinner spinner = (Spinner) root.findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(getActivity().getApplicationContext(),
                R.layout.spinner_item, values);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        TextView label = (TextView) root.findViewById(R.id.label);
        label.setText(getString(labelId));
        spinner.setOnItemSelectedListener(this);
    }

    private void setupPhoneNumberBox() {
        mPhoneNumber = (EditText) mTopView.findViewById(R.id.signup_phone_number);
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-evaluated on every edit, so the button dims again as soon as the number is
                // cleared.
                if (checkMandatoryFields()) {
                    mSubmitButton.setAlpha(1.0f);
                } else {
                    mSubmitButton.setAlpha(0.2f);
                }
            }
        });
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getActivity()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // This setText fires afterTextChanged above, so a prefilled number updates the button
            // alpha at once; a null number leaves the box empty.
            mPhoneNumber.setText(telephonyManager.getLine1Number());
        } catch (Exception ignore) {
            // This is just a convenience for users lacking the READ_PHONE_STATE permission,
            // if we cannot fetch the phone number there is really no need to notify the user.
        }
    }

    /**
     * Collects the name of every com.google account, in the order AccountManager returns them; an
     * empty list means none was found. Called while building the form and again in
     * onActivityCreated.
     */
    private ArrayList<String> getEmailForGoogleAccounts() {
        AccountManager manager =
                AccountManager.get(getActivity().getApplicationContext());
        Account[] accounts = manager.getAccountsByType("com.google");

        ArrayList<String> emailAddresses = new ArrayList<>();
        for (Account account : accounts) {
            emailAddresses.add(account.name);
        }

        return emailAddresses;
    }

    private String getSpinnerValue(int inputRowId) {
        Spinner spinner = (Spinner) mTopView.findViewById(inputRowId).findViewById(R.id.spinner);
        // Returns an empty string when nothing is selected, for example when the spinner's list is
        // empty, so callers never get null.
        return spinner.getSelectedItem() == null ? "" : spinner.getSelectedItem().toString();
    }

    private String getPhoneNumber() {
        // Trimmed, so a number made only of spaces counts as empty.
        return mPhoneNumber.getText().toString().trim();
    }

    /**
     * For the age, gender and tech maturity spinners, checkMandatoryFields treats position 0 as
     * not chosen.
     */
    private int getSpinnerSelectedPosition(int inputRowId) {
        Spinner spinner = (Spinner) mTopView.findViewById(inputRowId).findViewById(R.id.spinner);
        return spinner.getSelectedItemPosition();
    }

    private void setupSubmitButton() {
        mSubmitButton = (Button)mTopView.findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dimmed button still takes clicks; an incomplete form shows a dialog instead
                // of uploading.
                if (!checkMandatoryFields()) {
                    AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                            R.string.signup_alertdialog_title,
                            R.string.signup_alertdialog_message);
                    alertDialogFragment.show(getFragmentManager(), "ALERTDIALOG_FRAGMENT_TAG");
                } else {
                    postToAmazon();
                }
            }
        });
        // Starts dimmed; later edits and selections set the real state through
        // checkMandatoryFields.
        mSubmitButton.setAlpha(0.2f);
    }

    private void postToAmazon() {
        AsyncTask<Void, Void, Boolean> postTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the upload; hiding the button also keeps it from
                // being pressed again while this upload runs.
                mProgressLayout.setVisibility(View.VISIBLE);
                mSubmitButton.setVisibility(View.GONE);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the UI thread; the spinner and phone values are also read here, at
                // upload time.
                DeviceConfiguration deviceConfig = new DeviceConfiguration(getActivity());
                String imei = deviceConfig.getDeviceImei();

                SignupRecord signupRecord= new SignupRecord();
                signupRecord.putData(SignupRecord.KEY_IMEI, imei);
                signupRecord.putData(SignupRecord.KEY_MODEL, deviceConfig.getDeviceModel());
                signupRecord.putData(SignupRecord.KEY_CDF, deviceConfig.getDeviceCdf());
                // A new signup is always sent as not enrolled.
                signupRecord.putData(SignupRecord.KEY_ENROLLED, "0");
                signupRecord.putData(SignupRecord.KEY_SIM_COUNTRY, deviceConfig.getSimCountryISO());
                signupRecord.putData(SignupRecord.KEY_EMAIL, getSpinnerValue(R.id.signup_email_input));
                signupRecord.putData(SignupRecord.KEY_AGE, getSpinnerValue(R.id.signup_age_input));
                signupRecord.putData(SignupRecord.KEY_GENDER, getSpinnerValue(R.id.signup_gender_input));
                signupRecord.putData(SignupRecord.KEY_TECH_MATURITY, getSpinnerValue(R.id.signup_tech_maturity_input));
                signupRecord.putData(SignupRecord.KEY_OPERATOR_NAME, deviceConfig.getSimOperatorName());
                signupRecord.putData(SignupRecord.KEY_PHONE_NUMBER, getPhoneNumber());
                signupRecord.putData(SignupRecord.KEY_SOFTWARE_VERSION, deviceConfig.getSWVersion());

                Amazon amazon = new Amazon();
                // The IMEI is passed on its own as well as inside the record; the returned Boolean
                // picks the branch in onPostExecute.
                return amazon.putRecord(imei, signupRecord);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                super.onPostExecute(ok);
                // The button comes back in both outcomes, so a failed upload can be submitted
                // again.
                mSubmitButton.setVisibility(View.VISIBLE);
                mProgressLayout.setVisibility(View.GONE);
                if (ok) {
                    mCallback.onChangeFragmentEvent("FINISHED_FRAGMENT_TAG");
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.signup_failed_alertdialog_message, Toast.LENGTH_SHORT).show();
                }
            }
        };
        postTask.execute((Void)null);
    }

    /** Check if all fields in the signup form is entered
      *
      * @return true if all fields entered; otherwise false
      */
    private boolean checkMandatoryFields() {
        // Complete means an email is selected, the age, gender and tech maturity spinners are past
        // position 0, and the trimmed phone number is non-empty; evaluation stops at the first
        // failing check.
        return getSpinnerValue(R.id.signup_email_input) != ""
                && getSpinnerSelectedPosition(R.id.signup_age_input) != 0
                && getSpinnerSelectedPosition(R.id.signup_gender_input) != 0
                && getSpinnerSelectedPosition(R.id.signup_tech_maturity_input) != 0
                && !getPhoneNumber().equals("");

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Runs on every spinner change, matching afterTextChanged in the phone box.
        if(checkMandatoryFields()){
            mSubmitButton.setAlpha(1.0f);
        }
        else{
            mSubmitButton.setAlpha(0.2f);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Initialize and apply a SpannableString to a TextView so part of the TextView acts as a
     * URL link. The URL will be opened as a web page by an activity added to handle the intent.
     */
    public void setupTermsOfUseAndPrivacyPolicyLinks() {
        // Both link texts must occur inside this string; applySpan marks the first occurrence of
        // each.
        SpannableString spannableString = new SpannableString(getText(R.string.signup_terms_of_use_and_privacy_policy_apply));

        WebLinkSpan termsOfUseLinkSpan = new WebLinkSpan(R.string.signup_terms_of_use, R.string.signup_terms_of_use_link);
        termsOfUseLinkSpan.applySpan(getResources(), spannableString);

        WebLinkSpan privacyPolicyLinkSpan = new WebLinkSpan(R.string.sony_mobile_privacy_policy, R.string.privacy_policy_link);
        privacyPolicyLinkSpan.applySpan(getResources(), spannableString);

        TextView textView = (TextView) mTopView.findViewById(R.id.signup_terms_of_use_and_privacy_policy_apply_text);
        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps the tapped link from being tinted by LinkMovementMethod.
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Setups up the progress layout so it covers the submit button (once the button is showed).
     * This will be done after a delay to make sure the view and button is ready.
     */
    private void setupProgressLayout() {
        mProgressLayout = (LinearLayout)mTopView.findViewById(R.id.signup_progress);
        // The height is copied after a delay because getHeight returns 0 until the button has been
        // laid out.
        Handler handler = new Handler(Looper.getMainLooper());
        // postAtTime counts in uptimeMillis, so the runnable runs on the main thread about 100 ms
        // from now.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // The progress layout gets exactly the submit button's height, so the two take the
                // same space when onPreExecute and onPostExecute swap them.
                if (mProgressLayout != null && mSubmitButton != null) {
                    ViewGroup.LayoutParams params = mProgressLayout.getLayoutParams();
                    params.height = mSubmitButton.getHeight();
                    mProgressLayout.setLayoutParams(params);
                }
            }
        }, SystemClock.uptimeMillis() + WAIT_FOR_LAYOUT_DRAW_TIME);
    }
}
