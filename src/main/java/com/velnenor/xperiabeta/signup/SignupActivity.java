package com.velnenor.xperiabeta.signup;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Hosts the signup flow in one container: welcome, important info, signup form, finished. Only the
 * important info and signup form steps are put on the back stack.
 */
public class SignupActivity extends AppCompatActivity {
    private static final boolean LOGS_ENABLED = BuildConfig.LOGS_ENABLED;
    private static final String TAG = "SignupActivity";

    /**
     * Result codes of the eligibility check. Only OK lets the flow continue.
     */
    private static final int OK = 1;
    private static final int NOT_SUPPORTED = 2;
    private static final int BLACKLISTED_CDF = 3;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Call the welcome fragment as initial fragment. A recreated activity gets its fragments
        // back from the saved state.
        if (savedInstanceState == null) {
            WelcomeFragment welcomeFragment = new WelcomeFragment();
            // Hands the launch intent's extras on to the welcome fragment.
            welcomeFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, welcomeFragment, WelcomeFragment.WELCOME_FRAGMENT_TAG)
                    .commit();
        }

        mToolbar = (Toolbar) findViewById(R.id.signup_toolbar);
        setSupportActionBar(mToolbar);
        // The title stays empty while the welcome screen shows. It is set to the app name when
        // important info appears.
        getSupportActionBar().setTitle("");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        FinishedFragment finishedFragment = (FinishedFragment) getSupportFragmentManager()
                .findFragmentByTag("FINISHED_FRAGMENT_TAG");
        // On the finished screen Back closes the activity instead of popping back into the form.
        if (finishedFragment != null && finishedFragment.isVisible()) {
            finish();
        } else {
            ImportantInfoFragment importantInfoFragment = (ImportantInfoFragment) getSupportFragmentManager()
                    .findFragmentByTag(ImportantInfoFragment.IMPORTANT_INFO_FRAGMENT_TAG);
            if (importantInfoFragment != null && importantInfoFragment.isVisible()) {
                // Toolbar is visible if ImportantInfoFragment is currenly visible. But because of
                // the way the back button is handled (i.e. the fragment isn't removed) we need to
                // remove any and all background from Toolbar.
                mToolbar.setNavigationIcon(null);
                // Undoes the icon, color and title set in onPostExecute when important info was
                // shown.
                mToolbar.setBackgroundColor(Color.TRANSPARENT);
                getSupportActionBar().setTitle("");
            }
            super.onBackPressed();
        }
    }

    public void exit() {
        finish();
    }

    /**
     * Replaces the last fragment with the one matching the given tag.
     * Moving to "important info" first checks that the device may join the program.
     * @param fragmentTag the fragment tag used in commit.
     */
    public void onChangeFragmentEvent(String fragmentTag) {
        // Tags that match none of the branches below are ignored, and so are all tags once this
        // activity is destroyed, e.g. when an upload ends after the device was rotated.
        if (getSupportFragmentManager().isDestroyed()) {
            return;
        }
        if (fragmentTag.equals(WelcomeFragment.WELCOME_FRAGMENT_TAG)) {
            WelcomeFragment welcomeFragment = new WelcomeFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container,
                            welcomeFragment,
                            WelcomeFragment.WELCOME_FRAGMENT_TAG)
                    .commit();
        } else if (fragmentTag.equals(ImportantInfoFragment.IMPORTANT_INFO_FRAGMENT_TAG)) {
            // Important info is never shown directly. It appears only after the eligibility check
            // passes.
            checkAndShowImportantInfoFragment();
        } else if (fragmentTag.equals(SignupFragment.SIGNUP_FRAGMENT_TAG)) {
            // TODO: Add something here to check if active sim card is available. Otherwise tell user that a sim card is required??
            SignupFragment signupFragment = new SignupFragment();
            // Put on the back stack so Back returns to important info.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, signupFragment, SignupFragment.SIGNUP_FRAGMENT_TAG)
                    .addToBackStack(null)
                    .commit();
        } else if (fragmentTag.equals("FINISHED_FRAGMENT_TAG")) {
            FinishedFragment finishedFragment = new FinishedFragment();
            // Kept off the back stack, and the navigation icon is removed. Back here is handled by
            // onBackPressed, which finishes the activity. The upload may end after the user left
            // the app, when a plain commit would throw.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, finishedFragment, "FINISHED_FRAGMENT_TAG")
                    .commitAllowingStateLoss();
            mToolbar.setNavigationIcon(null);
        } else if (fragmentTag.equals("FINISHED_FRAGMENT_TAG_EXIT")) {
            finish();
        }
    }

    private void checkAndShowImportantInfoFragment() {

        // The check runs off the main thread because a failed check also uploads a record over the
        // network.
        AsyncTask<Void, Void, Integer> checkTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // If the welcome fragment is no longer found by its tag, the loading state is
                // skipped.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(WelcomeFragment.WELCOME_FRAGMENT_TAG);
                if (fragment != null && fragment instanceof WelcomeFragment) {
                    ((WelcomeFragment) fragment).setLoading(true);
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {

                DeviceConfiguration deviceConfiguration = new DeviceConfiguration(getApplicationContext());
                int result = OK;

                // The blacklist takes precedence. The model is checked only when the CDF passed,
                // so result carries exactly one reason.
                if (deviceConfiguration.isCdfBlackListed()) {
                    result = BLACKLISTED_CDF;
                }

                if (result == OK) {
                    if (!deviceConfiguration.isDeviceSupported()) {
                        result = NOT_SUPPORTED;
                    }
                }

                // Non-successful signups are stored in failure bucket
                if (result != OK) {
                    FailedSignupRecord failedRecord = new FailedSignupRecord();
                    failedRecord.putData(FailedSignupRecord.KEY_IMEI, deviceConfiguration.getDeviceImei());
                    failedRecord.putData(FailedSignupRecord.KEY_CDF, deviceConfiguration.getDeviceCdf());
                    // "1" marks a blacklist failure and "0" a model failure.
                    failedRecord.putData(FailedSignupRecord.KEY_BLACKLIST_CDF, (result == BLACKLISTED_CDF) ? "1" : "0");
                    failedRecord.putData(FailedSignupRecord.KEY_MODEL, deviceConfiguration.getDeviceModel());
                    failedRecord.putData(FailedSignupRecord.KEY_SIM_COUNTRY, deviceConfiguration.getSimCountryISO());
                    Amazon amazon = new Amazon();
                    // The object name is the IMEI, so a later failure from the same device
                    // replaces the earlier record. The returned success flag is ignored and does
                    // not change what the user sees.
                    amazon.putFailingRecord(deviceConfiguration.getDeviceImei(), failedRecord);
                }

                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // onPostExecute runs on the main thread, so fragment and toolbar changes are
                // allowed here. The check may end after the user left the app: its screen is then
                // committed allowing state loss, or dropped once the activity is destroyed.
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }
                if (result != OK) {
                    // Not successful. Show Alertdialog.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(WelcomeFragment.WELCOME_FRAGMENT_TAG);
                    // The welcome button becomes an exit button, so the user cannot retry the
                    // check from the same screen.
                    if (fragment != null && fragment instanceof WelcomeFragment) {
                        ((WelcomeFragment) fragment).setButtonAsExit(true);
                    }

                    int title;
                    int message;

                    if (result == BLACKLISTED_CDF) {
                        title = R.string.blacklisted_operator_title;
                        message = R.string.blacklisted_operator_message;
                    } else {
                        // The NOT_SUPPORTED result goes here, should never happen that BLACKLISTED would be here
                        title = R.string.device_not_supported_alertdialog_title;
                        message = R.string.device_not_supported_alertdialog_message;
                    }

                    AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                            title,
                            message,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // TODO: Do we need to do anything here?
                                }
                            });
                    // The dialog is shown over the welcome screen, which stays in place
                    // underneath.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(alertDialogFragment, "ALERTDIALOG_FRAGMENT_TAG")
                            .commitAllowingStateLoss();
                } else {
                    // Supported, show Important fragment
                    ImportantInfoFragment importantInfoFragment = new ImportantInfoFragment();
                    // Put on the back stack so Back returns to the welcome screen.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, importantInfoFragment, ImportantInfoFragment.IMPORTANT_INFO_FRAGMENT_TAG)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();

                    // Toolbar is hidden if welcome fragment is currenly visible. But because of
                    // the way the back button is handled (i.e. the fragment isn't removed) we need to
                    // remove the background from Toolbar and set title.

                    mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                    // Uses the same back icon, color and title that onBackPressed clears when
                    // leaving important info.
                    mToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    getSupportActionBar().setTitle(R.string.app_name);
                }
            }
        };
        // Passes a single null parameter, which doInBackground never reads.
        checkTask.execute((Void) null);
    }

}
