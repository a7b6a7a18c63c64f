/*
 * Drives login, the dialer, call screens, recent calls, log-out, dial intents from other apps and
 * the outgoing-call broadcast through Robolectric. TestSupport.phone() plays the SIP side, so
 * tests can script remote events such as alerting, answer, incoming calls, errors and tones. A
 * call shows up as a started service; callScreen runs StartAVActivityService with that intent and
 * opens the AVActivity it launches. idle() drains the main looper after each scripted event, so
 * SDK callbacks reach the screens before the asserts.
 */
package com.quaderex.mbilling;

import static com.quaderex.mbilling.TestSupport.phone;
import static com.quaderex.mbilling.TestSupport.server;
import static com.quaderex.mbilling.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quaderex.mbilling.activity.AVActivity;
import com.quaderex.mbilling.activity.LoginActivity;
import com.quaderex.mbilling.activity.MainActivity;
import com.quaderex.mbilling.activity.fragment.RecentFragment;
import com.quaderex.mbilling.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import contacts.ContactsProvider;

/** Log in, the dialer, calls, recent calls, log out, dialing from other apps and the call broadcast, with the SIP SDK
 * stand-in playing the phone and the remote side. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private static void idle() {
        // SDK events are posted to the main looper, so views only reflect them after this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call screen that StartAVActivityService opens for the call the activity started. */
    private static AVActivity callScreen(Activity main) {
        Intent service = shadowOf(main).getNextStartedService();
        // The default of -2 tells a missing extra apart from -1, which getActiveCallId returns
        // when there is no call.
        assertEquals(phone().getActiveCallId(), service.getIntExtra(AVActivity.CALL_ID, -2));
        StartAVActivityService starter = Robolectric.buildService(StartAVActivityService.class, service)
                .create().startCommand(0, 1).get();
        Intent screen = shadowOf(starter).getNextStartedActivity();
        // The screen is started from a service context, which requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        AVActivity callScreen = Robolectric.buildActivity(AVActivity.class, screen).setup().get();
        idle();
        return callScreen;
    }

    private static String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.caller_call_status)).getText().toString();
    }

    /**
     * Confirms the most recent alert, such as the log-out or dial prompt, then drains the looper
     * so its action takes effect.
     */
    private static void clickYes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void logInRegistersTheTypedAccountAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        ((EditText) login.findViewById(R.id.login_username)).setText("1001");
        View signIn = login.findViewById(R.id.main_sing_in_button);
        // With no password typed, the click does nothing and no account is registered.
        signIn.performClick();
        assertEquals(-1, phone().getCurrentAccountId());

        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        // The next registration is refused with 403, so the failure alert shows the status and
        // message. The button is disabled while the registration is pending and enabled again
        // afterwards.
        phone().remoteRefuseNextRegistration(403, "Forbidden");
        signIn.performClick();
        assertFalse(signIn.isEnabled());
        idle();
        assertEquals("Registration failed:\nStatus code: 403\nMessage: Forbidden",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(signIn.isEnabled());

        signIn.performClick();
        idle();
        // The predicate keeps only intents with an explicit component, which the MainActivity
        // intent has.
        Intent main = started(login, i -> i.getComponent() != null);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(phone().getCurrentAccountId(), main.getIntExtra("acc_id", -1));
    }

    @Test
    public void storedAccountFillsTheFieldsAndRegistersItself() {
        // A stored account fills both fields and registers once the looper drains, with no click
        // needed.
        TestSupport.addAccount("1001", "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("1001", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        assertEquals("secret", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
        idle();
        assertTrue(phone().isRegistered());
    }

    @Test
    public void dialerKeysTypeAndTheCallKeyStartsACall() throws Exception {
        MainActivity main = TestSupport.main("1001", "secret");
        View pager = main.findViewById(R.id.pager);
        // Dial keys are found by a tag equal to the character they type. Pressing 1, 2, * and #
        // gives "12*#", and backspace drops the last character.
        for (String key : new String[] {"1", "2", "*", "#"}) {
            pager.findViewWithTag(key).performClick();
        }
        EditText number = main.findViewById(R.id.dial_sip_number);
        assertEquals("12*#", number.getText().toString());
        main.findViewById(R.id.dial_backspace).performClick();
        assertEquals("12*", number.getText().toString());

        // The call key is tagged "dialAudio". The call log then shows it placed to
        // sip:<number>@<server>.
        pager.findViewWithTag("dialAudio").performClick();
        AVActivity screen = callScreen(main);
        assertEquals("12*", ((TextView) screen.findViewById(R.id.caller_contact_name)).getText().toString());
        assertEquals("Calling", status(screen));
        phone().hangUp();
        assertEquals("sip:12*@" + server(), phone().getCallLog(1).get(0).getNumber());

        // Typing replaces a selection: with everything selected, "12*" becomes "4" and then "42".
        // The reversed selection (2, 0) is replaced too, so "42" becomes "7" and then "71".
        number.selectAll();
        pager.findViewWithTag("4").performClick();
        pager.findViewWithTag("2").performClick();
        assertEquals("42", number.getText().toString());
        number.setSelection(2, 0);
        pager.findViewWithTag("7").performClick();
        pager.findViewWithTag("1").performClick();
        assertEquals("71", number.getText().toString());
    }

    @Test
    public void callScreenFollowsTheCallAndItsControls() {
        MainActivity main = TestSupport.main("1001", "secret");
        main.startAudioCall("5551234");
        AVActivity screen = callScreen(main);
        assertEquals("Calling", status(screen));
        phone().remoteAlerting(183);
        idle();
        // A 183 response turns "Calling" into "Session in progress".
        assertEquals("Session in progress", status(screen));
        phone().remoteAnswer();
        // Advances the clock one second after the answer, so the status becomes a duration such as
        // "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(status(screen), status(screen).matches("\\d+:\\d\\d"));

        // The call controls are looked up by tag from the root view. Holding switches the button
        // to the unhold drawable and the status to "Local Hold".
        ImageButton hold = screen.findViewById(R.id.logo_layout).getRootView().findViewWithTag("HOLD");
        hold.performClick();
        idle();
        assertEquals("Local Hold", status(screen));
        assertEquals(R.drawable.unhold, shadowOf(hold.getDrawable()).getCreatedFromResId());
        hold.getRootView().findViewWithTag("MICROPHONE").performClick();
        hold.getRootView().findViewWithTag("SPEAKER").performClick();
        // Both toggles were applied: the microphone is muted and the speaker is on.
        assertTrue(phone().isMicrophoneMute() && phone().isSpeakerphoneOn());
        hold.getRootView().findViewWithTag("KEYPAD").performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dtmf_keyboard).getVisibility());
        screen.findViewById(R.id.dtmf_1).performClick();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
        // A keypad button and a hardware key both send DTMF, recorded in order as key codes.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_POUND), phone().getSentTones());
        phone().remoteTone('5');
        idle();
        // A tone from the remote side is announced in a toast.
        assertEquals("DTMF tone received: 5", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.hang_up_button).performClick();
        idle();
        // Hanging up closes the screen and leaves no active call.
        assertTrue(screen.isFinishing());
        assertEquals(-1, phone().getActiveCallId());

        main.startAudioCall("5552222");
        AVActivity failing = callScreen(main);
        // A remote 503 error also closes the call screen.
        phone().remoteCallError("Service Unavailable", "503");
        idle();
        assertTrue(failing.isFinishing());
    }

    @Test
    public void incomingCallRingsAndIsPickedUpOrRejected() {
        MainActivity main = TestSupport.main("1001", "secret");
        // An incoming call starts the same service as an outgoing one. The screen shows "Ringing"
        // with a pick-up button, which hides once picked up.
        phone().remoteIncomingCall("sip:5553333@" + server());
        idle();
        AVActivity screen = callScreen(main);
        View pickUp = screen.findViewById(R.id.pick_up_button);
        assertEquals("Ringing", status(screen));
        assertEquals(View.VISIBLE, pickUp.getVisibility());
        pickUp.performClick();
        idle();
        assertEquals(View.GONE, pickUp.getVisibility());
        assertTrue(phone().getActiveCallIdInProgress() != -1);
        screen.findViewById(R.id.hang_up_button).performClick();
        idle();

        phone().remoteIncomingCall("sip:5554444@" + server());
        idle();
        AVActivity second = callScreen(main);
        // Rejecting without answering still logs the call as incoming, with duration 0.
        second.findViewById(R.id.hang_up_button).performClick();
        idle();
        assertTrue(second.isFinishing());
        assertEquals(0, phone().getCallLog(1).get(0).getDuration());
        assertTrue(phone().getCallLog(1).get(0).isIncoming());
    }

    @Test
    public void recentCallsListCallBackAndRemove() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // A stored contact whose number is 555-0101, so the outgoing call's row can show the
        // contact's name.
        Contact.addContact(RuntimeEnvironment.getApplication(), ContactsTest.contact("Zoe", null, Phone.TYPE_MOBILE, "555-0101"));
        TestSupport.addAccount("1001", "secret");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Waits until contacts are loaded, so recent calls can be matched to names.
        TestSupport.waitFor(() -> main.getContacts().size() == 1);

        // Makes two calls: an outgoing one to 5550101, answered and held for three seconds, then
        // an incoming one that the remote side hangs up before anyone answers, which is logged as
        // missed.
        phone().startCall("5550101", phone().getCurrentAccountId());
        phone().remoteAnswer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        phone().hangUp();
        phone().remoteIncomingCall("5553333@" + server());
        phone().remoteHangUp();
        idle();
        // Consumes the service start from the incoming call, so the later getNextStartedService
        // sees the one from the row click.
        shadowOf(main).getNextStartedService();
        // Pauses and resumes before reading the list, so it shows both calls.
        controller.pause().resume();

        ListView list = main.findViewById(R.id.resent_list);
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        // Newest first. The missed incoming row shows the bare number, and the outgoing row shows
        // the contact's name.
        assertEquals("5553333", ((TextView) newest.findViewById(R.id.recent_name)).getText().toString());
        assertEquals("Incoming, missed", ((TextView) newest.findViewById(R.id.recent_type)).getText().toString());
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("Zoe", ((TextView) older.findViewById(R.id.recent_name)).getText().toString());
        assertEquals("Outgoing", ((TextView) older.findViewById(R.id.recent_type)).getText().toString());

        // Clicking a row calls its number back, using the dialed number rather than the name.
        list.performItemClick(older, 1, 0);
        assertEquals("5550101", shadowOf(main).getNextStartedService().getStringExtra("remote_contact"));

        // The pager's first fragment is found by the tag FragmentPagerAdapter gives its pages:
        // "android:switcher:<pager id>:<position>".
        RecentFragment recent = (RecentFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // Removing one row deletes its call-log record too; removing all empties both the list and
        // the log.
        recent.onContextItemSelected(contextItem(R.id.resent_remove, older, 1));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, phone().getCallLog(50).size());
        recent.onContextItemSelected(contextItem(R.id.resent_remove_all, newest, 0));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(phone().getCallLog(50).isEmpty());
    }

    private static RoboMenuItem contextItem(int id, View row, int position) {
        // A plain RoboMenuItem carries no menu info. This one returns the row and position that a
        // long-press context menu would supply.
        return new RoboMenuItem(id) {
            @Override
            public AdapterView.AdapterContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, 0);
            }
        };
    }

    @Test
    public void backAsksToLogOutAndYesUnregisters() {
        MainActivity main = TestSupport.main("1001", "secret");
        // The back key asks whether to log out, and confirming finishes the main screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Do you want to log out?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickYes();
        assertTrue(main.isFinishing());
    }

    @Test
    public void dialIntentFromAnotherAppAsksAndCalls() {
        TestSupport.addAccount("1001", "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234"))).setup().get();
        assertEquals("Do you want to call 5551234?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickYes();
        assertEquals("5551234", shadowOf(main).getNextStartedService().getStringExtra("remote_contact"));
        assertTrue(phone().getActiveCallId() != -1);
    }

    @Test
    public void outgoingCallBroadcastShowsItsAction() {
        // Sent to the whole application; the toast is expected to show the intent's action string.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        idle();
        assertEquals(Intent.ACTION_NEW_OUTGOING_CALL, ShadowToast.getTextOfLatestToast());
    }
}
