/*
 * Drives SignupActivity through its screens (welcome, important info, form, finished) in
 * Robolectric, with the device values and a Google account set in setUp and S3 traffic sent to
 * sStandIn. A PausedExecutorService replaces the AsyncTask executor, so a test clicks, checks the
 * in-between state, and then calls runTasks to run the queued work and drain the main looper. Some
 * tests leave the activity (pause, save state, stop) while work is still queued, then run it and
 * either return or destroy the activity, to cover results that arrive late. The helpers look up
 * views and fragments through mActivity, which some tests replace with another activity.
 */
package com.velnenor.xperiabeta.signup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as its users start it: SignupActivity in Robolectric, talking to the S3 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest extends BackendTestBase {
    private static final String IMEI = "490154203237518";
    private static final String EMAIL = "tester@example.com";
    private static final String PHONE_NUMBER = "+46701234567";
    private static final String CDF = "1111-2222";

    /**
     * AsyncTasks started by the activity wait here until runAll; none of them runs on its own.
     */
    private final PausedExecutorService mExecutor = new PausedExecutorService();
    private Application mApplication;
    private SignupActivity mActivity;

    @Before
    public void setUp() {
        // This must come before setupActivity, so that any task the activity starts while being
        // created also waits in the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(mExecutor);
        mApplication = RuntimeEnvironment.getApplication();
        shadowOf(mApplication).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(mApplication.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        shadowOf(mApplication.getSystemService(TelephonyManager.class)).setLine1Number(PHONE_NUMBER);
        // The form's email spinner should list this account's name; a test that removes every
        // account gets the missing-account alert instead.
        shadowOf(AccountManager.get(mApplication)).addAccount(new Account(EMAIL, "com.google"));
        // This is the same CDF that putConfig can put on the blacklist.
        ShadowSystemProperties.override("ro.semc.version.cust", CDF);
        mActivity = Robolectric.setupActivity(SignupActivity.class);
    }

    @After
    public void tearDown() {
        // reset clears the executor override for the next test, and shutdown drops any tasks still
        // queued.
        ShadowPausedAsyncTask.reset();
        mExecutor.shutdown();
    }

    @Test
    public void startsOnWelcomeScreen() {
        assertTrue(fragment(WelcomeFragment.WELCOME_FRAGMENT_TAG).isVisible());
        assertTrue(TextUtils.isEmpty(toolbar().getTitle()));
        // On the welcome screen the toolbar is transparent (color 0) and has no title.
        assertEquals(0, ((ColorDrawable) toolbar().getBackground()).getColor());
    }

    @Test
    public void recreatedActivityShowsOnlyItsRestoredScreen() {
        // The activity is built through a controller rather than setupActivity, so that this same
        // activity can be recreated.
        ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class).setup();
        mActivity = controller.get();
        showImportantInfo();
        mActivity = controller.recreate().get();
        // Idling lets the restored fragment transactions finish before the container's children
        // are counted.
        shadowOf(getMainLooper()).idle();
        // Exactly one child means the restored fragment is not stacked with a newly added welcome
        // screen.
        assertEquals(1, ((ViewGroup) mActivity.findViewById(R.id.fragment_container)).getChildCount());
        assertTrue(fragment(ImportantInfoFragment.IMPORTANT_INFO_FRAGMENT_TAG).isVisible());
    }

    @Test
    public void eligibleDeviceMovesOnToImportantInfo() {
        // The config blacklists another CDF and supports this Build.MODEL, so the device passes
        // both checks.
        putConfig("3333-4444", Build.MODEL);
        Button signUpButton = (Button) mActivity.findViewById(R.id.sign_up_button);
        signUpButton.performClick();
        // Before runTasks the check is only queued, so the button still shows its loading text.
        assertEquals(mActivity.getString(R.string.button_sign_up_loading), signUpButton.getText().toString());

        runTasks();
        assertTrue(fragment(ImportantInfoFragment.IMPORTANT_INFO_FRAGMENT_TAG).isVisible());
        // Leaving the welcome screen gives the toolbar an up arrow, the primary color and the app
        // name.
        assertNotNull(toolbar().getNavigationIcon());
        assertEquals(mActivity.getResources().getColor(R.color.colorPrimary),
                ((ColorDrawable) toolbar().getBackground()).getColor());
        assertEquals(mActivity.getString(R.string.app_name), toolbar().getTitle().toString());
    }

    @Test
    public void checkEndingAfterTheUserLeftShowsOnReturnOrIsDropped() {
        putConfig("3333-4444", Build.MODEL);
        // In each round the check is queued and the activity is paused, saved and stopped; only
        // then does the task finish.
        ActivityController<SignupActivity> controller = leaveWhileTasksRun(R.id.sign_up_button);
        runTasks();
        // The result arrived while the activity was stopped, and it shows once the activity
        // restarts and resumes.
        controller.restart().resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(fragment(ImportantInfoFragment.IMPORTANT_INFO_FRAGMENT_TAG).isVisible());

        // The device's own CDF is now blacklisted, so the late result is an alert rather than a
        // screen change.
        putConfig(CDF, Build.MODEL);
        controller = leaveWhileTasksRun(R.id.sign_up_button);
        runTasks();
        controller.restart().resume();
        assertAlertShown(R.string.blacklisted_operator_title);

        // In the third round the task finishes and the activity is destroyed before the looper
        // delivers the result; the test passes as long as nothing throws.
        controller = leaveWhileTasksRun(R.id.sign_up_button);
        mExecutor.runAll();
        controller.destroy();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void blacklistedCdfIsRecordedAndTheAppCanOnlyBeLeft() throws Exception {
        putConfig(CDF, Build.MODEL);
        // "1" is the blacklist_cdf value the failure record should hold for a blacklisted CDF.
        assertIneligible("1", R.string.blacklisted_operator_title);
    }

    @Test
    public void unsupportedModelIsRecordedAndTheAppCanOnlyBeLeft() throws Exception {
        putConfig("3333-4444", "Another Model");
        // The CDF is not blacklisted, but Build.MODEL is not in supported_models, so the failure
        // record should hold "0".
        assertIneligible("0", R.string.device_not_supported_alertdialog_title);
    }

    @Test
    public void importantInfoLinksThePrivacyPolicyAndGoesOnToTheForm() {
        showImportantInfo();
        TextView terms = (TextView) mActivity.findViewById(R.id.terms_of_use_text);
        Spanned text = (Spanned) terms.getText();
        WebLinkSpan[] spans = text.getSpans(0, text.length(), WebLinkSpan.class);
        // The first WebLinkSpan must start exactly where the privacy-policy text occurs in the
        // terms text.
        assertEquals(text.toString().indexOf(mActivity.getString(R.string.privacy_policy)),
                text.getSpanStart(spans[0]));
        // Robolectric records the started ACTION_VIEW intent instead of opening a browser, so its
        // data can be compared with the policy link.
        spans[0].onClick(terms);
        Intent intent = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(mActivity.getString(R.string.privacy_policy_link)), intent.getData());

        mActivity.findViewById(R.id.next_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(fragment(SignupFragment.SIGNUP_FRAGMENT_TAG).isVisible());
    }

    @Test
    public void backByArrowOrKeyReturnsToWelcomeAndClearsTheToolbar() {
        showImportantInfo();
        // The user can go back by the toolbar's up arrow or by the back key, and both must restore
        // the bare welcome toolbar.
        clickToolbarArrow();
        assertBackOnWelcome();

        showImportantInfo();
        mActivity.onBackPressed();
        assertBackOnWelcome();
    }

    @Test
    public void formIsFilledFromResourcesAccountsAndSim() {
        showForm();
        // The single account is the selected email without any user action.
        assertEquals(EMAIL, spinner(R.id.signup_email_input).getSelectedItem());
        // The age spinner has exactly one item per entry in age_value_array.
        assertEquals(mActivity.getResources().getStringArray(R.array.age_value_array).length,
                spinner(R.id.signup_age_input).getCount());
        assertEquals(PHONE_NUMBER, ((EditText) mActivity.findViewById(R.id.signup_phone_number)).getText().toString());

        View submit = mActivity.findViewById(R.id.submit_button);
        choose(R.id.signup_age_input, R.id.signup_gender_input);
        // With two of the three required choices made, submit stays dimmed at 0.2 alpha; the third
        // choice raises it to 1.0. A delta of 0 makes these exact matches.
        assertEquals(0.2f, submit.getAlpha(), 0f);
        choose(R.id.signup_tech_maturity_input);
        assertEquals(1.0f, submit.getAlpha(), 0f);
    }

    @Test
    public void submitWithFieldMissingShowsAlertAndUploadsNothing() throws Exception {
        showForm();
        // Age is left on item 0, which the activity treats as not chosen.
        choose(R.id.signup_gender_input, R.id.signup_tech_maturity_input);
        mActivity.findViewById(R.id.submit_button).performClick();
        runTasks();
        assertAlertShown(R.string.signup_alertdialog_title);
        // A null read means nothing was stored under the IMEI key.
        assertNull(sStandIn.read(BuildConfig.BUCKET_NAME, IMEI));
    }

    @Test
    public void withoutAccountTheAlertFinishesTheActivity() {
        shadowOf(AccountManager.get(mApplication)).removeAllAccounts();
        showForm();
        DialogFragment alert = assertAlertShown(R.string.google_account_not_found_alertdialog_title);
        // Dismissing this alert is what finishes the activity, through the alert's dismiss
        // listener.
        alert.getDialog().dismiss();
        shadowOf(getMainLooper()).idle();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void completeFormIsUploadedThenFinishedScreenShows() throws Exception {
        showForm();
        choose(R.id.signup_age_input, R.id.signup_gender_input, R.id.signup_tech_maturity_input);
        Object age = spinner(R.id.signup_age_input).getSelectedItem();
        mActivity.findViewById(R.id.submit_button).performClick();
        // Between the click and runTasks, the progress view shows in place of the submit button.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.signup_progress).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.submit_button).getVisibility());

        runTasks();
        String record = sStandIn.read(BuildConfig.BUCKET_NAME, IMEI);
        // Keys are checked in the order SignupRecord writes them (imei, email, age, cdf, model),
        // using the age spinner's item text as the value. phone_number comes later, so it is only
        // checked with contains.
        assertTrue(record, record.startsWith("{\"imei\":\"" + IMEI + "\",\"email\":\"" + EMAIL + "\",\"age\":\"" + age
                + "\",\"cdf\":\"" + CDF + "\",\"model\":\""
                + Build.MODEL + "\","));
        assertTrue(record, record.contains("\"phone_number\":\"" + PHONE_NUMBER + "\""));
        assertTrue(fragment("FINISHED_FRAGMENT_TAG").isVisible());
    }

    @Test
    public void uploadEndingAfterTheUserLeftShowsTheFinishedScreenOnReturnOrIsDropped() {
        // This uses the same leave-while-running pattern as the check test, but with the upload
        // queued instead.
        ActivityController<SignupActivity> controller = leaveWhileTasksRun(R.id.submit_button);
        runTasks();
        controller.restart().resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(fragment("FINISHED_FRAGMENT_TAG").isVisible());

        controller = leaveWhileTasksRun(R.id.submit_button);
        mExecutor.runAll();
        controller.destroy();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void failedUploadShowsToastAndKeepsTheForm() {
        // With its bucket deleted the upload fails, and Amazon.putRecord returns false, as
        // AmazonTest shows.
        sStandIn.deleteBucket(BuildConfig.BUCKET_NAME);
        showForm();
        choose(R.id.signup_age_input, R.id.signup_gender_input, R.id.signup_tech_maturity_input);
        mActivity.findViewById(R.id.submit_button).performClick();
        runTasks();
        // A failure shows as a toast, and the form stays with submit restored and progress hidden.
        assertEquals(mActivity.getString(R.string.signup_failed_alertdialog_message), ShadowToast.getTextOfLatestToast());
        assertTrue(fragment(SignupFragment.SIGNUP_FRAGMENT_TAG).isVisible());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.submit_button).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.signup_progress).getVisibility());
    }

    @Test
    public void finishedScreenClosesTheAppByButtonOrBack() {
        showFinished(mActivity).findViewById(R.id.finished_button).performClick();
        assertTrue(mActivity.isFinishing());

        SignupActivity other = Robolectric.setupActivity(SignupActivity.class);
        // A second activity is needed because the first is already finishing after the button
        // click.
        showFinished(other);
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    /**
     * Runs the check on an ineligible device. The failure bucket should hold a record under the
     * IMEI with the given blacklist_cdf, an alert should show the given title, and the sign-up
     * button should turn into an exit button that finishes the activity.
     */
    private void assertIneligible(String blacklistCdf, int titleResId) throws Exception {
        Button signUpButton = (Button) mActivity.findViewById(R.id.sign_up_button);
        signUpButton.performClick();
        runTasks();
        String record = sStandIn.read(BuildConfig.FAILURE_BUCKET_NAME, IMEI);
        assertTrue(record, record.contains("\"blacklist_cdf\":\"" + blacklistCdf + "\""));
        assertAlertShown(titleResId);
        assertEquals(mActivity.getString(R.string.button_sign_up_exit), signUpButton.getText().toString());
        signUpButton.performClick();
        assertTrue(mActivity.isFinishing());
    }

    /**
     * Returns the controller after pause, saveInstanceState and stop, with the clicked button's
     * task still waiting in mExecutor. For submit it first opens the form and makes all three
     * choices, since the upload needs them.
     */
    private ActivityController<SignupActivity> leaveWhileTasksRun(int buttonId) {
        ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class).setup();
        mActivity = controller.get();
        if (buttonId == R.id.submit_button) {
            showForm();
            choose(R.id.signup_age_input, R.id.signup_gender_input, R.id.signup_tech_maturity_input);
        }
        mActivity.findViewById(buttonId).performClick();
        return controller.pause().saveInstanceState(new Bundle()).stop();
    }

    private void putConfig(String blacklistedCdf, String supportedModel) {
        // Writes "config" with one blacklisted CDF and one supported model, leaving the other two
        // lists empty.
        sStandIn.put(BuildConfig.BUCKET_NAME, "config", "{\"blacklisted_cdfs\":[\"" + blacklistedCdf + "\"],"
                + "\"blacklisted_models\":[],\"supported_cdfs\":[],\"supported_models\":[\"" + supportedModel + "\"]}");
    }

    /**
     * The order matters: the tasks run first so their results are posted to the main looper, and
     * idling then delivers them.
     */
    private void runTasks() {
        mExecutor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private void showImportantInfo() {
        mActivity.findViewById(R.id.sign_up_button).performClick();
        runTasks();
    }

    private void showForm() {
        // Calls the activity's event handler directly, skipping the eligibility check on the
        // welcome screen.
        mActivity.onChangeFragmentEvent(SignupFragment.SIGNUP_FRAGMENT_TAG);
        shadowOf(getMainLooper()).idle();
    }

    private View showFinished(SignupActivity activity) {
        activity.onChangeFragmentEvent("FINISHED_FRAGMENT_TAG");
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("FINISHED_FRAGMENT_TAG").getView();
    }

    private void choose(int... inputRowIds) {
        for (int inputRowId : inputRowIds) {
            // Index 1 is the first item past item 0, which the form treats as not chosen.
            spinner(inputRowId).setSelection(1);
        }
        shadowOf(getMainLooper()).idle();
    }

    private Spinner spinner(int inputRowId) {
        // Each input row holds its own view with the id spinner, so the lookup goes through the
        // row.
        return (Spinner) mActivity.findViewById(inputRowId).findViewById(R.id.spinner);
    }

    private void clickToolbarArrow() {
        // The up arrow is found as the toolbar's ImageButton child; if there is no such child,
        // nothing is clicked.
        for (int i = 0; i < toolbar().getChildCount(); i++) {
            View child = toolbar().getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
                return;
            }
        }
    }

    private void assertBackOnWelcome() {
        shadowOf(getMainLooper()).idle();
        assertTrue(fragment(WelcomeFragment.WELCOME_FRAGMENT_TAG).isVisible());
        assertNull(toolbar().getNavigationIcon());
        assertEquals(0, ((ColorDrawable) toolbar().getBackground()).getColor());
        assertTrue(TextUtils.isEmpty(toolbar().getTitle()));
    }

    private DialogFragment assertAlertShown(int titleResId) {
        shadowOf(getMainLooper()).idle();
        // Alerts are added under "ALERTDIALOG_FRAGMENT_TAG", and the title is read from the
        // dialog's alertTitle view.
        DialogFragment alert = (DialogFragment) fragment("ALERTDIALOG_FRAGMENT_TAG");
        assertTrue(alert.getDialog().isShowing());
        TextView title = (TextView) alert.getDialog().findViewById(R.id.alertTitle);
        assertEquals(mActivity.getString(titleResId), title.getText().toString());
        return alert;
    }

    private Fragment fragment(String tag) {
        return mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Toolbar toolbar() {
        return (Toolbar) mActivity.findViewById(R.id.signup_toolbar);
    }
}
