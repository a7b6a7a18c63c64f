/*
 * Stand-in for the proprietary SIP SDK (org.abtollc), which no registry serves. Written from the
 * app's calls alone; it keeps real state but places no real SIP calls. See README.md.
 */
package org.abtollc.utils;

/** One ended call in the phone's call log. Duration in milliseconds, 0 for a call never connected. */
public class CallLog {
    private final long id;
    private final String number;
    private final boolean incoming;
    private final long date;
    private final long duration;
    private final boolean localHangUp;

    public CallLog(long id, String number, boolean incoming, long date, long duration, boolean localHangUp) {
        this.id = id;
        this.number = number;
        this.incoming = incoming;
        this.date = date;
        this.duration = duration;
        this.localHangUp = localHangUp;
    }

    public long get_id() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public long getDate() {
        return date;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isLocalHangUp() {
        return localHangUp;
    }
}
