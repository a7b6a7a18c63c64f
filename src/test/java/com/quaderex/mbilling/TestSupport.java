package com.quaderex.mbilling;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quaderex.mbilling.activity.MainActivity;

import org.abtollc.sdk.AbtoPhone;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import billing.BillingServer;

/** Helpers the tests share. */
final class TestSupport {
    private static int emails;

    private TestSupport() {
    }

    /** Runs the main looper until done holds, as background tasks and the phone answer. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", done.getAsBoolean());
    }

    static AbtoPhone phone() {
        return ((Softphone) RuntimeEnvironment.getApplication()).getAbtoPhone();
    }

    static String server() {
        return RuntimeEnvironment.getApplication().getString(R.string.server);
    }

    static BillingServer startBilling() throws Exception {
        BillingServer billing = new BillingServer();
        billing.start(Integer.parseInt(server().substring(server().indexOf(':') + 1)));
        return billing;
    }

    /** A new account on the billing server: {user, password}. */
    static String[] signUp(BillingServer billing) {
        String answer = billing.signUp("user" + (++emails) + "@example.com", "Tester", "Lisbon", "5550100");
        return answer.substring("Success:".length()).split(":");
    }

    /** The next activity the given one started that is wanted, skipping others. */
    static Intent started(Activity activity, Predicate<Intent> wanted) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !wanted.test(intent));
        return intent;
    }

    /** The account as the login screen adds it to the SDK. */
    static void addAccount(String user, String password) {
        phone().getConfig().addAccount(server(), null, user, password, null, user, 120, true);
    }

    /** MainActivity for a user logged in with this password. */
    static MainActivity main(String user, String password) {
        addAccount(user, password);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
