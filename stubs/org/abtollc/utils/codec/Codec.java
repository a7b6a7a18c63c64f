/*
 * Stand-in for the proprietary SIP SDK (org.abtollc), which no registry serves. Written from the
 * app's calls alone; it keeps real state but places no real SIP calls. See README.md.
 */
package org.abtollc.utils.codec;

/** The audio codecs the phone can offer. */
public enum Codec {
    PCMA, PCMU, G729, G722, GSM, SPEEX, OPUS, ILBC
}
