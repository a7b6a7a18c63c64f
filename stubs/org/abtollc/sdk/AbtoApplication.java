/*
 * Stand-in for the proprietary SIP SDK (org.abtollc), which no registry serves. Written from the
 * app's calls alone; it keeps real state but places no real SIP calls. See README.md.
 */
package org.abtollc.sdk;

import android.app.Application;

/** The application that owns the app's one phone. */
public class AbtoApplication extends Application {
    private AbtoPhone phone;

    public AbtoPhone getAbtoPhone() {
        if (phone == null) {
            phone = new AbtoPhone();
        }
        return phone;
    }
}
