/*
 * Stand-in for the proprietary SIP SDK (org.abtollc), which no registry serves. Written from the
 * app's calls alone; it keeps real state but places no real SIP calls. See README.md.
 */
package org.abtollc.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.abtollc.utils.CallLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone: initialisation, registration of the current account, one call at a time and the
 * call log. Its callbacks come later on the main thread, as from a real phone. The methods named
 * remote... play the other side of the line (and the server) for the start and the tests.
 */
public class AbtoPhone {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AbtoPhoneCfg config = new AbtoPhoneCfg();

    private OnInitializeListener initializeListener;
    private OnRegistrationListener registrationListener;
    private OnIncomingCallListener incomingCallListener;
    private OnCallConnectedListener callConnectedListener;
    private OnCallDisconnectedListener callDisconnectedListener;
    private OnCallErrorListener callErrorListener;
    private OnCallHeldListener callHeldListener;
    private OnRemoteAlertingListener remoteAlertingListener;
    private OnToneReceivedListener toneReceivedListener;

    private boolean active;
    private boolean registered;
    private int refusalCode;
    private String refusalText;

    /** The call in progress, or null. */
    private static class Call {
        final int id;
        final String remoteContact;
        final boolean incoming;
        final long date = System.currentTimeMillis();
        long connectedAt = -1;

        Call(int id, String remoteContact, boolean incoming) {
            this.id = id;
            this.remoteContact = remoteContact;
            this.incoming = incoming;
        }
    }

    private Call call;
    private int nextCallId = 1;
    private int afterEndedCallId = -1;
    private boolean localHold;
    private boolean microphoneMute;
    private boolean speakerphoneOn;
    private final List<Integer> sentTones = new ArrayList<>();
    private final List<CallLog> callLog = new ArrayList<>();
    private long nextLogId = 1;

    AbtoPhone() {
    }

    public AbtoPhoneCfg getConfig() {
        return config;
    }

    // ---------------------------------------------------------------- initialisation

    public void setInitializeListener(OnInitializeListener listener) {
        initializeListener = listener;
    }

    /** Reports START, then SUCCESS, after which the phone is active. */
    public void initialize() {
        main.post(new Runnable() {
            public void run() {
                if (initializeListener != null) {
                    initializeListener.onInitializeState(OnInitializeListener.InitializeState.START, "");
                }
            }
        });
        main.post(new Runnable() {
            public void run() {
                active = true;
                if (initializeListener != null) {
                    initializeListener.onInitializeState(OnInitializeListener.InitializeState.SUCCESS, "");
                }
            }
        });
    }

    public boolean isActive() {
        return active;
    }

    public void destroy() throws RemoteException {
        endCall(true, "Phone destroyed", 200);
        active = false;
    }

    // ---------------------------------------------------------------- registration

    public void setRegistrationStateListener(OnRegistrationListener listener) {
        registrationListener = listener;
    }

    /** The default account's id, -1 when there is none. */
    public long getCurrentAccountId() {
        return config.getDefaultAccountId();
    }

    public void register() throws RemoteException {
        final long accountId = getCurrentAccountId();
        final int code = refusalCode;
        final String text = refusalText;
        refusalCode = 0;
        registered = code == 0 && accountId != -1;
        main.post(new Runnable() {
            public void run() {
                if (registrationListener == null) {
                    return;
                }
                if (code != 0) {
                    registrationListener.onRegistrationFailed(accountId, code, text);
                } else if (accountId == -1) {
                    registrationListener.onRegistrationFailed(accountId, 404, "No account");
                } else {
                    registrationListener.onRegistered(accountId);
                }
            }
        });
    }

    public void unregister() throws RemoteException {
        final long accountId = getCurrentAccountId();
        registered = false;
        main.post(new Runnable() {
            public void run() {
                if (registrationListener != null) {
                    registrationListener.onUnRegistered(accountId);
                }
            }
        });
    }

    public boolean isRegistered() {
        return registered;
    }

    /** The server side: refuses the next registration with this SIP status. */
    public void remoteRefuseNextRegistration(int statusCode, String statusText) {
        refusalCode = statusCode;
        refusalText = statusText;
    }

    // ---------------------------------------------------------------- calls

    public void setIncomingCallListener(OnIncomingCallListener listener) {
        incomingCallListener = listener;
    }

    public void setCallConnectedListener(OnCallConnectedListener listener) {
        callConnectedListener = listener;
    }

    public void setCallDisconnectedListener(OnCallDisconnectedListener listener) {
        callDisconnectedListener = listener;
    }

    public void setCallErrorListener(OnCallErrorListener listener) {
        callErrorListener = listener;
    }

    public void setOnCallHeldListener(OnCallHeldListener listener) {
        callHeldListener = listener;
    }

    public void setRemoteAlertingListener(OnRemoteAlertingListener listener) {
        remoteAlertingListener = listener;
    }

    public void setToneReceivedListener(OnToneReceivedListener listener) {
        toneReceivedListener = listener;
    }

    /** Calls sip:NUMBER@DOMAIN of the account (a full SIP address as it is); the remote rings: 180. */
    public int startCall(String number, long accountId) throws RemoteException {
        String remote = number.contains("@") ? number : "sip:" + number + "@" + config.getAccountDomain(accountId);
        call = new Call(nextCallId++, remote, false);
        localHold = false;
        remoteAlerting(180);
        return call.id;
    }

    public int getActiveCallId() {
        return call == null ? -1 : call.id;
    }

    /** The connected call's id, -1 when none is connected. */
    public int getActiveCallIdInProgress() {
        return call == null || call.connectedAt == -1 ? -1 : call.id;
    }

    /** The id of the call that ended last. */
    public int getAfterEndedCallId() {
        return afterEndedCallId;
    }

    public boolean isVideoCall() {
        return false;
    }

    public void answerCall(int statusCode, boolean video) throws RemoteException {
        if (call != null && call.incoming && call.connectedAt == -1) {
            connect();
        }
    }

    public void hangUp() throws RemoteException {
        endCall(true, "Normal call clearing", 200);
    }

    public void rejectCall() throws RemoteException {
        endCall(true, "Declined", 603);
    }

    /** Holds the call, or takes it back from hold. */
    public void holdRetriveCall() throws RemoteException {
        if (call == null) {
            return;
        }
        localHold = !localHold;
        postHeld(localHold ? OnCallHeldListener.HoldState.LOCAL_HOLD : OnCallHeldListener.HoldState.ACTIVE);
    }

    /** Re-sends the call's session; the stand-in has no media to renew. */
    public void reinvite() {
    }

    public void setMicrophoneMute(boolean mute) throws RemoteException {
        microphoneMute = mute;
    }

    public boolean isMicrophoneMute() {
        return microphoneMute;
    }

    public void setSpeakerphoneOn(boolean on) throws RemoteException {
        speakerphoneOn = on;
    }

    public boolean isSpeakerphoneOn() {
        return speakerphoneOn;
    }

    /** Sends a DTMF tone, given as its key code, on the call in progress. */
    public void sendTone(int tone) throws RemoteException {
        if (call != null) {
            sentTones.add(tone);
        }
    }

    public List<Integer> getSentTones() {
        return new ArrayList<>(sentTones);
    }

    private void connect() {
        call.connectedAt = System.currentTimeMillis();
        final String remote = call.remoteContact;
        main.post(new Runnable() {
            public void run() {
                if (callConnectedListener != null) {
                    callConnectedListener.onCallConnected(remote);
                }
            }
        });
    }

    /** Logs the call in progress and ends it; returns its id, or -1 when there was none. */
    private int logEnd(boolean localHangUp) {
        if (call == null) {
            return -1;
        }
        long duration = call.connectedAt == -1 ? 0 : System.currentTimeMillis() - call.connectedAt;
        callLog.add(0, new CallLog(nextLogId++, call.remoteContact, call.incoming, call.date, duration, localHangUp));
        afterEndedCallId = call.id;
        call = null;
        localHold = false;
        return afterEndedCallId;
    }

    private void endCall(boolean localHangUp, final String reason, final int statusCode) {
        final int callId = logEnd(localHangUp);
        if (callId == -1) {
            return;
        }
        main.post(new Runnable() {
            public void run() {
                if (callDisconnectedListener != null) {
                    callDisconnectedListener.onCallDisconnected(reason, callId, statusCode);
                }
            }
        });
    }

    private void postHeld(final OnCallHeldListener.HoldState state) {
        main.post(new Runnable() {
            public void run() {
                if (callHeldListener != null) {
                    callHeldListener.onCallHeld(state);
                }
            }
        });
    }

    // ---------------------------------------------------------------- call log

    /** The newest calls first, at most max. */
    public List<CallLog> getCallLog(int max) {
        return new ArrayList<>(callLog.subList(0, Math.min(max, callLog.size())));
    }

    public void removeCallLog(long id) {
        for (int i = 0; i < callLog.size(); i++) {
            if (callLog.get(i).get_id() == id) {
                callLog.remove(i);
                return;
            }
        }
    }

    public void removeAllCallLogs() {
        callLog.clear();
    }

    // ---------------------------------------------------------------- the remote side

    /** A call rings in from remoteContact; returns its id. */
    public int remoteIncomingCall(final String remoteContact) {
        call = new Call(nextCallId++, remoteContact, true);
        localHold = false;
        final long accountId = getCurrentAccountId();
        main.post(new Runnable() {
            public void run() {
                if (incomingCallListener != null) {
                    incomingCallListener.OnIncomingCall(remoteContact, accountId);
                }
            }
        });
        return call.id;
    }

    /** The remote reports progress on the outgoing call: 100, 180 or 183. */
    public void remoteAlerting(final int statusCode) {
        final int callId = getActiveCallId();
        main.post(new Runnable() {
            public void run() {
                if (remoteAlertingListener != null) {
                    remoteAlertingListener.onRemoteAlerting(callId, statusCode);
                }
            }
        });
    }

    public void remoteAnswer() {
        if (call != null && !call.incoming && call.connectedAt == -1) {
            connect();
        }
    }

    public void remoteHold(boolean held) {
        if (call != null) {
            postHeld(held ? OnCallHeldListener.HoldState.REMOTE_HOLD : OnCallHeldListener.HoldState.ACTIVE);
        }
    }

    public void remoteHangUp() {
        endCall(false, "Normal call clearing", 200);
    }

    public void remoteTone(final char tone) {
        main.post(new Runnable() {
            public void run() {
                if (toneReceivedListener != null) {
                    toneReceivedListener.onToneReceived(tone);
                }
            }
        });
    }

    /** The call fails: it ends and the error is reported. */
    public void remoteCallError(final String reason, final String errorCode) {
        final int callId = logEnd(false);
        main.post(new Runnable() {
            public void run() {
                if (callErrorListener != null) {
                    callErrorListener.onCallError(reason, callId, errorCode);
                }
            }
        });
    }
}
