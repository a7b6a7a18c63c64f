/*
 * Runs the screen for one call. onCreate reads the call id, contact, incoming flag and any elapsed
 * time from the launching intent, then makes this screen the phone's listener, so SIP callbacks
 * update the status text. A Handler-driven runnable adds wall-clock time to mTotalTime once a
 * second and shows it as m:ss unless the call is on hold. onResume takes a screen wake lock and
 * restarts the timer, and onPause reverses both. The screen finishes on a call error or when the
 * call that just ended disconnects. The public methods taking a View handle button clicks, and
 * onKeyDown maps keys to the same actions.
 */
package com.quaderex.mbilling.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderex.mbilling.R;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.OnCallConnectedListener;
import org.abtollc.sdk.OnCallDisconnectedListener;
import org.abtollc.sdk.OnCallErrorListener;
import org.abtollc.sdk.OnCallHeldListener;
import org.abtollc.sdk.OnRemoteAlertingListener;
import org.abtollc.sdk.OnToneReceivedListener;

/**
 * Screen for a single call. It takes over the phone's connect, disconnect, hold, alerting, tone and error
 * callbacks in onCreate, so the last screen created receives them.
 */
public class AVActivity extends AppCompatActivity implements
        OnCallConnectedListener, OnRemoteAlertingListener,
        OnCallDisconnectedListener, OnCallHeldListener,
        OnToneReceivedListener, OnCallErrorListener {

    /**
     * Tag for every log line written by this screen.
     */
    protected static final String THIS_FILE = "ScreenAV";
    public static final String CALL_ID = "call_id";
    private String activeContact;
    /**
     * -1 means unknown; it is filled from the intent or later from the phone in onRemoteAlerting.
     */
    private int activeCallId = -1;
    private TextView name;
    private TextView status;
    private boolean isMicrophoneMute = false;
    /**
     * Both hold flags are set only by onCallHeld; while either is true the timer keeps running but
     * leaves the status text alone.
     */
    private boolean isLocalHold;
    private boolean isRemoteHold;
    private boolean isSpeakerOn = false;
    /**
     * Stays true until onCallConnected; it chooses reject versus hang-up and whether the pick-up
     * button shows.
     */
    private boolean bIsIncoming;
    private AbtoPhone phone;
    private View pickUpButton;
    public static final long MILLISECONDS_IN_SECONDS = 1000;
    public static final String CALL_TERMINATED = "Call terminated";
    private View blockView;
    /**
     * Intent extra keys that let a relaunched screen carry on an already running call timer.
     */
    public static final String POINT_TIME = "pointTime";
    public static final String TOTAL_TIME = "totalTime";
    /**
     * Index matches keyCode - KEYCODE_0 for KEYCODE_0 through KEYCODE_POUND, so index 10 is star
     * and 11 is pound.
     */
    private static final int[] DTMF_BUTTON_IDS = {R.id.dtmf_0, R.id.dtmf_1, R.id.dtmf_2, R.id.dtmf_3,
            R.id.dtmf_4, R.id.dtmf_5, R.id.dtmf_6, R.id.dtmf_7, R.id.dtmf_8, R.id.dtmf_9, R.id.dtmf_10, R.id.dtmf_11};
    /**
     * Wall-clock millis of the last timer tick; each tick adds the gap since this point.
     */
    private long mPointTime = 0;
    /**
     * Accumulated call time in millis; nonzero means a timer is already underway.
     */
    private long mTotalTime = 0;
    private LinearLayout layoutDTMF;
    private LinearLayout contactLogo;
    private PowerManager powerManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock inCallWakeLock;
    private SensorManager sensorManager;
    /**
     * Created on the first DTMF key and reused; released in onDestroy.
     */
    private ToneGenerator tg;

    /**
     * Created with the activity on the main thread, so mUpdateTimeTask runs on the UI thread and
     * can touch views.
     */
    private Handler mHandler = new Handler();

    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void onCreate(Bundle savedInstanceState) {
        // Window flags are added before content is set so the call screen wakes the device and
        // appears over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Not reference counted, so the single release in onPause undoes any number of acquires
        // from onResume.
        if (inCallWakeLock == null) {
            inCallWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "org.abtollc.videoCall");
            inCallWakeLock.setReferenceCounted(false);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        phone = ((AbtoApplication) getApplication()).getAbtoPhone();
        // Defaults to -1 when the launcher gave no call id.
        activeCallId = getIntent().getIntExtra(CALL_ID, -1);
        Log.d(THIS_FILE, "callId - " + activeCallId);
        // Must run before setContentView, or Android rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_caller);

        name = findViewById(R.id.caller_contact_name);
        activeContact = getIntent().getStringExtra("remote_contact");
        name.setText(activeContact);
        // A nonzero total means the call was already timed elsewhere; ticking resumes from the
        // passed point time.
        mTotalTime = getIntent().getLongExtra(TOTAL_TIME, 0);
        mPointTime = getIntent().getLongExtra(POINT_TIME, 0);

        if (mTotalTime != 0) {
            // Removing before posting keeps a single tick chain, so time is not added twice per
            // second.
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask, 100);
        }

        status = findViewById(R.id.caller_call_status);

        bIsIncoming = getIntent().getBooleanExtra("incoming", false);
        status.setText(bIsIncoming ? "Ringing" : "Calling");
        contactLogo = findViewById(R.id.logo_layout);
        pickUpButton = findViewById(R.id.pick_up_button);
        pickUpButton.setVisibility(bIsIncoming ?
                View.VISIBLE :
                View.GONE);

        layoutDTMF = findViewById(R.id.dtmf_keyboard);
        // Each setter replaces the phone's current listener, so only this screen gets these events
        // afterwards.
        phone.setCallConnectedListener(this);
        phone.setCallDisconnectedListener(this);
        phone.setOnCallHeldListener(this);
        phone.setRemoteAlertingListener(this);
        phone.setToneReceivedListener(this);
        phone.setCallErrorListener(this);

    }

    @Override
    public void onCallConnected(final String reason) {
        pickUpButton.setVisibility(View.GONE);
        contactLogo.setVisibility(View.VISIBLE);

        // Clearing this makes later hang-ups use hangUp instead of rejectCall and keeps the
        // pick-up button hidden on resume.
        bIsIncoming = false;
        // A fresh timer starts only if none was carried in; the first tick about 100 ms later adds
        // that short gap to zero.
        if (mTotalTime == 0) {
            mPointTime = System.currentTimeMillis();
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask, 100);
        }

    }

    @Override
    public void onCallError(String reason, int callId, String errorCode) {
        // Finishes for an error on any call id, not only the active one.
        finish();
        mTotalTime = 0;
    }

    @Override
    public void onCallHeld(OnCallHeldListener.HoldState holdState) {
        // Local and remote hold are tracked separately; only ACTIVE clears both, which lets the
        // timer write the status again.
        if (holdState == OnCallHeldListener.HoldState.LOCAL_HOLD) {
            isLocalHold = true;
            status.setText("Local Hold");
        } else if (holdState == OnCallHeldListener.HoldState.REMOTE_HOLD) {
            isRemoteHold = true;
            status.setText("Remote Hold");
        } else if (holdState == OnCallHeldListener.HoldState.ACTIVE) {
            isRemoteHold = false;
            isLocalHold = false;
            status.setText("Active");
        }
    }

    @Override
    public void onRemoteAlerting(long remoteAlertingCallId, int statusCode) {
        String text = "";
        // Fills the call id when the intent carried none.
        if (activeCallId == -1)
            activeCallId = phone.getActiveCallId();

        // SIP provisional codes: 100 Trying, 180 Ringing, 183 Session Progress; any other code
        // blanks the status text.
        switch (statusCode) {
            case 100:
                text = "Trying";
                break;
            case 180:
                text = bIsIncoming ? "Ringing" : "Calling";
                break;
            case 183:
                text = "Session in progress";
                break;
            default:
                break;
        }
        status.setText(text);
    }

    @Override
    public void onToneReceived(char tone) {
        Toast.makeText(this, "DTMF tone received: " + tone, Toast.LENGTH_SHORT).show();
    }

    public void hangUP(View view) {
        try {
            // The timer stops first so it cannot overwrite the status while the call ends.
            mHandler.removeCallbacks(mUpdateTimeTask);
            // An incoming call not yet answered is rejected rather than hung up.
            if (bIsIncoming) {
                phone.rejectCall();
            } else {
                phone.hangUp();
            }

        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public void pickUp(View view) {
        try {
            // Answers with SIP status 200; the screen changes only when onCallConnected arrives.
            phone.answerCall(200, false);
        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public void dtmfOnClick(View v) {
        sendDTMFTone(v.getId());
    }

    /**
     * Turns a keypad button id into an Android key code and sends it as a tone; unknown ids leave
     * tone at -1.
     */
    private void sendDTMFTone(int actionButtonId) {
        int tone = -1;
        switch (actionButtonId) {
            case R.id.dtmf_0:
                tone = KeyEvent.KEYCODE_0;
                break;
            case R.id.dtmf_1:
                tone = KeyEvent.KEYCODE_1;
                break;
            case R.id.dtmf_2:
                tone = KeyEvent.KEYCODE_2;
                break;
            case R.id.dtmf_3:
                tone = KeyEvent.KEYCODE_3;
                break;
            case R.id.dtmf_4:
                tone = KeyEvent.KEYCODE_4;
                break;
            case R.id.dtmf_5:
                tone = KeyEvent.KEYCODE_5;
                break;
            case R.id.dtmf_6:
                tone = KeyEvent.KEYCODE_6;
                break;
            case R.id.dtmf_7:
                tone = KeyEvent.KEYCODE_7;
                break;
            case R.id.dtmf_8:
                tone = KeyEvent.KEYCODE_8;
                break;
            case R.id.dtmf_9:
                tone = KeyEvent.KEYCODE_9;
                break;
            case R.id.dtmf_10:
                tone = KeyEvent.KEYCODE_STAR;
                break;
            case R.id.dtmf_11:
                tone = KeyEvent.KEYCODE_POUND;
                break;
            default:
                break;
        }

        // Nothing is sent or played when the id matched no keypad button.
        if (tone != -1) {
            try {
                phone.sendTone(tone);
                if (tg == null) tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 300);
                // Plays a 150 ms local pip as feedback after the tone is sent to the call.
                tg.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    @Override
    protected void onPause() {
        // Releasing lets the screen sleep while the call screen is hidden.
        if (inCallWakeLock != null) {
            if (inCallWakeLock.isHeld()) {
                inCallWakeLock.release();
            }
        }
        // Only the ticking stops; mTotalTime and mPointTime are kept, so the first tick after
        // resume adds the whole paused gap. For example, paused at 0:30 and resumed 20 s later
        // shows 0:50.
        mHandler.removeCallbacks(mUpdateTimeTask);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Re-syncs the pick-up button in case the call connected while the screen was paused.
        pickUpButton.setVisibility(bIsIncoming ?
                View.VISIBLE :
                View.GONE);

        // Restarts ticking only if time has already accumulated, i.e. after at least one tick.
        if (mTotalTime != 0) {
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask, 100);
        }

        if (inCallWakeLock != null) {
            inCallWakeLock.acquire();
        }

        super.onResume();

        // -1 means no call in progress, so no reinvite is sent.
        if (phone.getActiveCallIdInProgress() != -1) {
            phone.reinvite();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops ticking so the destroyed screen's views are no longer updated.
        mHandler.removeCallbacks(mUpdateTimeTask);
        if (tg != null) tg.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or Home first closes an open keypad and consumes the key; otherwise the call is
        // hung up and the key still goes to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            if (layoutDTMF != null && layoutDTMF.getVisibility() == View.VISIBLE) {
                layoutDTMF.setVisibility(View.INVISIBLE);
                return true;
            }
            try {
                phone.hangUp();
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_POUND) {
            sendDTMFTone(DTMF_BUTTON_IDS[keyCode - KeyEvent.KEYCODE_0]);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each option button's tag must be exactly one of these names, since onCalButtonClick looks it
     * up with valueOf.
     */
    private enum OptionsTag {
        HOLD, SPEAKER, KEYPAD, MICROPHONE
    }

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Adds the time since the last tick, then resets the point. For example, a total of 59
            // 900 ms plus a 1 000 ms gap gives 60 s, shown as 1:00.
            mTotalTime += System.currentTimeMillis() - mPointTime;
            mPointTime = System.currentTimeMillis();
            int totalSeconds = (int) (mTotalTime / MILLISECONDS_IN_SECONDS);
            int minute = totalSeconds / 60;
            int seconds = totalSeconds % 60;

            if (!isLocalHold && !isRemoteHold) {
                // Pads single-digit seconds, so 65 s shows as 1:05, not 1:5.
                if (seconds < 10 ) {
                    status.setText(minute+":0"+seconds);
                } else {
                    status.setText(minute+":"+seconds);
                }
            }

            // Re-posts itself every second until removeCallbacks stops the chain.
            mHandler.postDelayed(this, MILLISECONDS_IN_SECONDS);
        }
    };

    public void onCalButtonClick(View v) {
        try {
            ImageButton curBtn = (ImageButton) v;
            // A tag outside OptionsTag throws IllegalArgumentException from valueOf, which the
            // RemoteException handler does not catch.
            switch (OptionsTag.valueOf((String) v.getTag())) {
                case HOLD:
                    // The icon is picked from the hold state before toggling; isLocalHold changes
                    // only when onCallHeld reports back.
                    curBtn.setImageResource(!isLocalHold ? R.drawable.unhold : R.drawable.hold_on);
                    phone.holdRetriveCall();
                    break;
                case MICROPHONE:
                    // Icon, phone setting and flag all follow the state before the click, then the
                    // flag is flipped to match the phone.
                    curBtn.setImageResource(isMicrophoneMute ? R.drawable.mic_on : R.drawable.mic);
                    phone.setMicrophoneMute(!isMicrophoneMute);
                    isMicrophoneMute = !isMicrophoneMute;
                    break;
                case SPEAKER:
                    curBtn.setImageResource(isSpeakerOn ? R.drawable.speaker_on : R.drawable.speaker_off);
                    phone.setSpeakerphoneOn(!isSpeakerOn);
                    isSpeakerOn = !isSpeakerOn;
                    break;
                case KEYPAD:
                    if (layoutDTMF != null) {
                        if (layoutDTMF.getVisibility() == View.VISIBLE) {
                            layoutDTMF.setVisibility(View.INVISIBLE);
                        } else {
                            layoutDTMF.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage(), e);
        }
    }

    @Override
    public void onCallDisconnected(final String reason, final int callId, int lastStatusCode) {
        // Only the call the phone reports as just ended closes this screen; disconnects of other
        // calls are ignored.
        if (callId == phone.getAfterEndedCallId()) {
            finish();
            mTotalTime = 0;
        }
    }

    /**
     * Dims the window almost to black, shows blockView and hides the status and navigation bars.
     */
    private void turnDownScreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = 0.005f;
        blockView.setVisibility(View.VISIBLE);
        getWindow().setAttributes(params);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);


    }

    private void turnOnScreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // -1 hands brightness back to the system setting and undoes the changes made by
        // turnDownScreen.
        params.screenBrightness = -1f;
        blockView.setVisibility(View.GONE);
        getWindow().setAttributes(params);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
