/*
 * Covers what talks to the billing server, using a local BillingServer started before each test
 * and stopped after it. Each test builds activities with Robolectric, fills in views and clicks.
 * It then waits with TestSupport.waitFor until background requests have landed, and asserts on
 * views, toasts, started intents or what the server recorded. The server can be set up directly,
 * through signUp, addCredit or setOffers, so that the app meets a given state.
 */
package com.quaderex.mbilling;

import static com.quaderex.mbilling.TestSupport.main;
import static com.quaderex.mbilling.TestSupport.phone;
import static com.quaderex.mbilling.TestSupport.signUp;
import static com.quaderex.mbilling.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.quaderex.mbilling.activity.LoginActivity;
import com.quaderex.mbilling.activity.MainActivity;
import com.quaderex.mbilling.activity.RegisterActivity;
import com.quaderex.mbilling.activity.fragment.CallbackFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import billing.BillingServer;

/** What talks to the billing server: sign-up, the tabs it offers, the credit line, callback and buying credit. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    /**
     * A new server for each test, so accounts, credit and offers set in one test do not carry into
     * the next.
     */
    private BillingServer billing;

    @Before
    public void startServer() throws Exception {
        billing = TestSupport.startBilling();
    }

    @After
    public void stopServer() {
        billing.stop();
    }

    /**
     * Fills the four sign-up fields, with a fixed city and phone, and submits. The caller then
     * checks the toast or waits for the reply.
     */
    private RegisterActivity fillSignUp(String name, String email) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.signup_name)).setText(name);
        ((EditText) register.findViewById(R.id.signup_email)).setText(email);
        ((EditText) register.findViewById(R.id.signup_city)).setText("Lisbon");
        ((EditText) register.findViewById(R.id.signup_phone)).setText("5550100");
        register.findViewById(R.id.btnSendSignUpform).performClick();
        return register;
    }

    @Test
    public void signUpInTheAppOpensLoginWithTheNewAccountAndLogsIn() throws Exception {
        RegisterActivity register = fillSignUp("Maria Souza", "maria@example.com");
        // Finishing the sign-up screen is the sign that the server answered. The intent it started
        // carries the new username and password as extras.
        waitFor(() -> register.isFinishing());
        Intent toLogin = shadowOf(register).getNextStartedActivity();
        String user = toLogin.getStringExtra("signup_username");
        assertTrue(user.matches("\\d+"));
        String password = toLogin.getStringExtra("signup_password");
        // Requires that no captured log line contains the new password.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(password)));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // Chooses the dialog by its title among all shown dialogs, since the login screen may show
        // others such as its loading dialog.
        AlertDialog shown = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> "Your new account!".equals(shadowOf(d).getTitle().toString())).findFirst().get();
        // The neutral button shares the account. The chooser intent must wrap a text that contains
        // the new username.
        shown.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(login.getMainLooper()).idle();
        Intent share = TestSupport.started(login, i -> Intent.ACTION_CHOOSER.equals(i.getAction()))
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(user));

        // Login opened with the sign-up extras registers on its own, and a successful registration
        // opens MainActivity.
        waitFor(() -> phone().isRegistered());
        Intent toMain = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
    }

    @Test
    public void signUpMistakesShowTheirToast() throws Exception {
        // A three-letter name is refused locally with the minimum-length toast, and the button
        // stays enabled because nothing was sent.
        RegisterActivity shortName = fillSignUp("Ana", "ana@example.com");
        assertEquals(shortName.getString(R.string.minimal_4_char), ShadowToast.getTextOfLatestToast());
        assertTrue(shortName.findViewById(R.id.btnSendSignUpform).isEnabled());

        // Signs the email up directly on the server, so the app's second sign-up with it gets the
        // server's error. The button comes back once the reply arrives, and no activity is
        // started.
        billing.signUp("taken@example.com", "First", "Rome", "1");
        RegisterActivity repeat = fillSignUp("Second Person", "taken@example.com");
        waitFor(() -> repeat.findViewById(R.id.btnSendSignUpform).isEnabled());
        assertEquals("Error: the email taken@example.com is already signed up", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(repeat).getNextStartedActivity());
    }

    @Test
    public void signUpOnTheWebOpensTheBrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.sign_up_web).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The web sign-up link is the test server's host followed by a fixed path.
        assertEquals("http://" + TestSupport.server() + "/mbilling/index.php/signup/add", browser.getDataString());
    }

    @Test
    public void tabsFollowWhatTheServerOffers() throws Exception {
        String[] account = signUp(billing);
        MainActivity main = main(account[0], account[1]);
        ViewPager pager = main.findViewById(R.id.pager);
        BottomNavigationView bottom = main.findViewById(R.id.bottomNavigation);
        // Waited for, because the extra tabs only appear after the server reports its offers. With
        // both offers on there are five pages and five bottom items.
        waitFor(() -> pager.getAdapter().getCount() == 5);
        assertEquals(5, bottom.getMenu().size());

        // Selection stays in sync both ways: tapping the callback tab moves the pager to page 4,
        // and paging to 1 checks the contacts tab.
        bottom.findViewById(R.id.navCallback).performClick();
        assertEquals(4, pager.getCurrentItem());
        assertTrue(main.getVisibleFragment() instanceof CallbackFragment);
        pager.setCurrentItem(1);
        assertTrue(bottom.getMenu().findItem(R.id.navContacts).isChecked());

        // With both offers off, a new main screen ends up with three tabs and three pages.
        billing.setOffers(false, false);
        MainActivity plain = main(account[0], account[1]);
        BottomNavigationView plainBottom = plain.findViewById(R.id.bottomNavigation);
        waitFor(() -> plainBottom.getMenu().size() == 3);
        assertEquals(3, ((ViewPager) plain.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void dialerShowsTheCreditOrADash() throws Exception {
        String[] account = signUp(billing);
        billing.addCredit(account[0], new BigDecimal("12.5"));
        TextView credit = main(account[0], account[1]).findViewById(R.id.dialer_credit);
        // A credit of 12.5 is shown with two decimals and a currency code.
        waitFor(() -> credit.getText().toString().equals("Credit: USD 12.50"));

        TextView refused = main(account[0], "wrong").findViewById(R.id.dialer_credit);
        // A refused login leaves a dash instead of a credit.
        waitFor(() -> refused.getText().toString().equals("-"));

        // The user leaves before the credit arrives.
        List<Runnable> requests = new ArrayList<>();
        // Async tasks are queued in this list instead of running, so the credit request can be run
        // by hand after the activity exists.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        TestSupport.addAccount(account[0], account[1]);
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        TextView late = left.get().findViewById(R.id.dialer_credit);
        // The request's background part runs while the activity is alive; its result is delivered
        // only when the looper idles after destroy. The view is still expected to show the credit.
        requests.forEach(Runnable::run);
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Credit: USD 12.50", late.getText().toString());
    }

    @Test
    public void callbackRequestReachesTheServer() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The device's own line number, which the callback page is expected to show as "your
        // number".
        shadowOf(telephony).setLine1Number("5550001");
        String[] account = signUp(billing);
        MainActivity main = main(account[0], account[1]);
        ViewPager pager = main.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter().getCount() == 5);
        // Page 4 is the callback page when all five tabs are present.
        pager.setCurrentItem(4);

        assertEquals("5550001", ((TextView) main.findViewById(R.id.your_number)).getText().toString());
        ((SearchView) main.findViewById(R.id.destination)).setQuery("5559999", false);
        main.findViewById(R.id.main_callback_button).performClick();
        TextView answer = main.findViewById(R.id.error_callback);
        waitFor(() -> answer.getText().length() > 0);
        // The server records a callback as account, own number and destination, in that order.
        assertArrayEquals(new String[] {account[0], "5550001", "5559999"}, billing.getCallbacks().get(0));
        assertEquals("Callback requested: 5550001 will be called and joined to 5559999", answer.getText().toString());
    }

    @Test
    public void buyCreditOpensTheBrowserOnlyForANumber() throws Exception {
        String[] account = signUp(billing);
        MainActivity main = main(account[0], account[1]);
        ViewPager pager = main.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter().getCount() == 5);
        // Page 3 is the buy-credit page when all five tabs are present.
        pager.setCurrentItem(3);
        EditText amount = main.findViewById(R.id.amount);
        Button buy = main.findViewById(R.id.main_buycredit_button);

        amount.setText("abc");
        buy.performClick();
        // With a non-numeric amount, the status reads "Wait ..." and no browser is opened.
        assertEquals("Wait ...", ((TextView) main.findViewById(R.id.error_buycredit)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        amount.setText("10");
        buy.performClick();
        // The button is enabled again once the request has finished and the link has been built.
        waitFor(() -> buy.isEnabled());
        String url = shadowOf(main).getNextStartedActivity().getDataString();
        // The l parameter is the username, 32 uppercase hex characters and the amount, joined by
        // %7C, the URL encoding of '|'.
        assertTrue(url, url.matches("http://" + TestSupport.server()
                + "/mbilling/index.php/buyCredit/method/\\?l=" + account[0] + "%7C[0-9A-F]{32}%7C10"));
    }
}
