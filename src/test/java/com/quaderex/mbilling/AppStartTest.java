/*
 * Holds two Robolectric checks. The first launches the login screen and checks the SIP SDK
 * configuration that startup left behind: codec priorities, user agent, STUN off and the hang-up
 * timeout. It also checks that the login fields show, that contacts permission was requested, and
 * that a progress dialog closes once the main looper drains. The second checks that the main
 * thread's uncaught-exception handler forwards to the process-wide default handler.
 */
package com.quaderex.mbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;

import com.quaderex.mbilling.activity.LoginActivity;

import org.abtollc.sdk.AbtoPhoneCfg;
import org.abtollc.utils.codec.Codec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app starts on its login screen with the SDK configured and initialised. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startConfiguresTheSdkAndOpensTheLoginScreen() {
        // Built without draining the main looper, so the loading dialog is still open when checked
        // further down.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create().start().resume();
        LoginActivity login = controller.get();

        AbtoPhoneCfg config = TestSupport.phone().getConfig();
        // PCMA and PCMU are ranked above G729, and OPUS is expected at priority 0.
        assertEquals(120, config.getCodecPriority(Codec.PCMA));
        assertEquals(120, config.getCodecPriority(Codec.PCMU));
        assertEquals(60, config.getCodecPriority(Codec.G729));
        assertEquals(0, config.getCodecPriority(Codec.OPUS));
        assertEquals("MPhone Android", config.getUserAgent());
        assertFalse(config.isSTUNEnabled());
        assertEquals(2000, config.getHangupTimeout());

        assertEquals(View.VISIBLE, login.findViewById(R.id.login_username).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.main_sing_in_button).getVisibility());
        String[] asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_CONTACTS));

        // Checked once before idling the looper and once after, which shows the dialog is
        // dismissed by work that startup posted to the main thread.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        shadowOf(login.getMainLooper()).idle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void anUncaughtExceptionOnTheMainThreadReachesTheDefaultHandler() {
        // Installs a recording default handler, calls the main thread's own handler directly, and
        // expects exactly the one throwable to arrive at the default handler.
        Thread main = Looper.getMainLooper().getThread();
        List<Throwable> caught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> caught.add(ex));
        IllegalStateException crash = new IllegalStateException("crash");
        try {
            main.getUncaughtExceptionHandler().uncaughtException(main, crash);
        } finally {
            // Restores the previous default handler even if the call throws, so later tests are
            // not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.singletonList(crash), caught);
    }
}
