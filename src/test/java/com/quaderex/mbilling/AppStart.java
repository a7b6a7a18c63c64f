/*
 * Starts the app in Robolectric the way a launcher would, and prints what the first screen shows.
 * It first registers the contacts provider and starts a local billing server. It then resolves the
 * launcher activity from the package manager's launch intent, runs it through setup, and drains
 * the main looper. Finally it prints the application class, the screen title, every visible text
 * view, the permissions requested and whether the loading dialog is still up, then stops the
 * server.
 */
package com.quaderex.mbilling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import billing.BillingServer;
import contacts.ContactsProvider;

/**
 * The app's start (not a test): Robolectric plays Android, creates the Application and the
 * launcher activity the manifest names, with the stand-ins of stubs/ in place, and this prints
 * what the screen shows. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Registered before the activity is built, so contact queries made during setup reach this
        // provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        BillingServer billing = TestSupport.startBilling();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // The class is read from the launch intent rather than named here, so the run follows
        // whichever activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work posted during startup, so the printed views and dialog state show its
        // results.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Screen: " + launcher.getSimpleName() + " - " + screen.getTitle());
        print(screen.findViewById(android.R.id.content), "  ");
        // Assumes the screen asked for at least one permission during setup.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        System.out.println("Permissions asked: " + String.join(", ", asked));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Loading dialog: " + (dialog != null && dialog.isShowing() ? "showing" : "closed"));
        billing.stop();
    }

    /**
     * A view that is not VISIBLE is skipped along with all its children. The indent never grows,
     * so the output is a flat list. Each text view prints its class, resource entry name (empty
     * when it has no id), text, and hint when there is one.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": \"" + text.getText()
                    + "\"" + (text.getHint() != null ? " (hint \"" + text.getHint() + "\")" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
