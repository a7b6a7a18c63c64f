/*
 * Stand-in for the proprietary SIP SDK (org.abtollc), which no registry serves. Written from the
 * app's calls alone; it keeps real state but places no real SIP calls. See README.md.
 */
package org.abtollc.sdk;

public interface OnToneReceivedListener {
    void onToneReceived(char tone);
}
