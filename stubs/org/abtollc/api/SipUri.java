/*
 * Stand-in for the proprietary SIP SDK (org.abtollc), which no registry serves. Written from the
 * app's calls alone; it keeps real state but places no real SIP calls. See README.md.
 */
package org.abtollc.api;

/** SIP URI helpers. */
public final class SipUri {
    private SipUri() {
    }

    /**
     * The bare "sip:user@host" of a contact such as "\"Name\" &lt;sip:user@host;transport=udp&gt;";
     * a contact without a scheme gets "sip:".
     */
    public static String getCanonicalSipContact(String contact) {
        String uri = contact.trim();
        int open = uri.indexOf('<');
        if (open != -1) {
            int close = uri.indexOf('>', open);
            uri = uri.substring(open + 1, close == -1 ? uri.length() : close);
        }
        int params = uri.indexOf(';');
        if (params != -1) {
            uri = uri.substring(0, params);
        }
        if (!uri.startsWith("sip:") && !uri.startsWith("sips:")) {
            uri = "sip:" + uri;
        }
        return uri;
    }
}
