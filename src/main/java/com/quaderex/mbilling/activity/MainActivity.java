/*
 * Hosts the main screen of the softphone: a ViewPager of tab fragments kept in step with a bottom
 * navigation bar, plus the link between the shared SIP phone object and the call screen. onCreate
 * builds three fixed tabs, then two background HTTP checks against the account's domain decide
 * whether a credit tab and a callback tab are appended or their menu items removed. Incoming
 * calls, dial intents and calls started from the fragments all end in startCallActivity, which
 * hands call id, remote URI and account id to a service. Pressing back asks to unregister, and the
 * activity finishes only once the phone reports onUnRegistered.
 */
package com.quaderex.mbilling.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.quaderex.mbilling.R;
import com.quaderex.mbilling.StartAVActivityService;
import com.quaderex.mbilling.activity.fragment.BuycreditFragment;
import com.quaderex.mbilling.activity.fragment.CallbackFragment;
import com.quaderex.mbilling.activity.fragment.ContactFragment;
import com.quaderex.mbilling.activity.fragment.DialerFragment;
import com.quaderex.mbilling.activity.fragment.RecentFragment;
import com.quaderex.mbilling.adapter.MainPagerAdapter;
import com.quaderex.mbilling.model.Contact;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.AbtoPhoneCfg;
import org.abtollc.sdk.OnIncomingCallListener;
import org.abtollc.sdk.OnRegistrationListener;
import org.abtollc.utils.Log;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends AppCompatActivity implements OnIncomingCallListener,
        ViewPager.OnPageChangeListener,
        OnRegistrationListener,
        BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the tab fragments in page order; positions 0 to 2 are history, contacts and dialer,
     * and tabs added later by the background checks go after them.
     */
    private MainPagerAdapter pageAdapter = null;
    private ViewPager pager = null;

    private BottomNavigationView bottomNavigation;

    /**
     * Taken from the application object in onCreate, so every other method assumes onCreate has
     * already run.
     */
    private AbtoPhone phone;
    /**
     * Searched by findContactByNumber; starts empty and is replaced as a whole through setContacts
     * rather than merged.
     */
    private List<Contact> contacts = new ArrayList<Contact>();
    /**
     * Call id and remote URI of the latest call; startCallActivity copies both into its intent, so
     * they must be set before it is called.
     */
    private int callId;
    private String callUri;
    /**
     * Reset to an empty string in onResume whenever no call is active.
     */
    private String messageUri;
    /**
     * Non-cancelable progress shown while waiting for onUnRegistered, which dismisses it and
     * finishes the activity.
     */
    private ProgressDialog unregisterDialog;

    // TABS
    private RecentFragment historyTab;
    private ContactFragment contactTab;
    private DialerFragment dialerTab;
    private CallbackFragment callbackTab;
    private BuycreditFragment buycreditTab;

    public String paypal;
    /**
     * Reduces a SIP URI to its user part: everything from the first '@' is dropped first, then
     * everything up to and including the first ':'. "sip:1001@host:5060" gives "sip:1001" and then
     * "1001"; the order matters, since "1001@host:5060" also gives "1001", whereas cutting at ':'
     * first would leave "5060". A string with neither character comes back unchanged.
     */
    public static String getUserName(String uri){

        if (uri.contains("@")){
            uri = uri.substring(0, uri.indexOf("@"));
        }
        if(uri.contains(":")){
            uri = uri.substring(uri.indexOf(":") + 1);
        }

        return uri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomNavigation = findViewById(R.id.bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        historyTab = new RecentFragment();
        contactTab = new ContactFragment();
        dialerTab = new DialerFragment();
        callbackTab = new CallbackFragment();
        buycreditTab = new BuycreditFragment();

        pageAdapter = new MainPagerAdapter(getSupportFragmentManager());

        // Page order must match the bottom menu order, because onPageSelected checks the menu item
        // at the same index as the page.
        pageAdapter.addItem(historyTab, "Historico");
        pageAdapter.addItem(contactTab, "Contatos");
        pageAdapter.addItem(dialerTab, "Fone");

        // Both checks run off the main thread and change the tab set only in onPostExecute, after
        // the pager is already set up, so the page count can grow later.
        new GetPaypalTask().execute("=|");
        new GetCallbackTask().execute("=|");

        pager = findViewById(R.id.pager);
        // getCount() is 3 here, so the limit is 2 and all three initial pages stay alive; the
        // value is not recomputed when tabs are appended.
        pager.setOffscreenPageLimit(pageAdapter.getCount() - 1);

        pager.setAdapter(pageAdapter);
        pager.setCurrentItem(2);

        // The page-change listener is attached only further down, so the menu selection for the
        // starting dialer page is set by hand.
        bottomNavigation.getMenu().getItem(2).setChecked(true);

        // Only the incoming-call listener is set here; the registration listener is set in
        // onResume instead.
        phone = ((AbtoApplication) getApplication()).getAbtoPhone();
        phone.setIncomingCallListener(this);

        pager.addOnPageChangeListener(this);

        unregisterDialog = new ProgressDialog(MainActivity.this);
        unregisterDialog.setCancelable(false);
        unregisterDialog.setMessage("Unregistering...");

        // DIALER
        handleIntent(getIntent());

    }

    // SETSELECT ITEM BOTTOMBAR NAVIGATOR MENU
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The adapter maps the menu id to a page position; returning false leaves the checked
        // state to onPageSelected, which checks the item once the page changes.
        pager.setCurrentItem(pageAdapter.getItemPositionById(item.getItemId()));
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume so registration callbacks reach this instance.
        phone.setRegistrationStateListener(this);

        // An active call id other than -1 means a call is in progress; the call screen is started
        // again as non-incoming, using the stored callId and callUri.
        if (phone.getActiveCallId() != -1) {
            startCallActivity(phone.isVideoCall(), false);
        } else {
            messageUri = "";
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    // SOFT KEYBOARD TYPE ON PAGE SELECTED
    @Override
    public void onPageSelected(int position) {
        // Contacts (position 1) pans the window for the keyboard, while history and dialer keep it
        // hidden; any later tab position keeps the previous mode.
        switch (position) {
            case 0:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                break;
            case 1:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                break;
            case 2:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                break;
        }

        // Keeps the bottom bar in step with swipes by menu index equal to page position.
        bottomNavigation.getMenu().getItem(position).setChecked(true);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onRegistered(long accId) {
        Log.d("This", "registered");
    }

    @Override
    public void onRegistrationFailed(long accId, int statusCode, String statusText) {
    }

    @Override
    public void onUnRegistered(long accountId) {
        // Reached after the back dialog asks to unregister; it closes the progress dialog and then
        // the activity.
        unregisterDialog.dismiss();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves directly: it asks whether to log out, and returning false skips the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
            exitDialog.setTitle("Unregister");
            exitDialog.setMessage("Do you want to log out?");
            exitDialog.setNegativeButton("No", null);
            exitDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The progress dialog is shown after the request either way; only
                        // onUnRegistered dismisses it.
                        phone.unregister();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if (!unregisterDialog.isShowing()) unregisterDialog.show();
                }
            });

            AlertDialog dialog = exitDialog.create();
            dialog.show();

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void OnIncomingCall(String remContact, long accId) {
        // The caller and the phone's active call id are stored first because startCallActivity
        // reads them from these fields.
        callUri = remContact;
        setCallId(phone.getActiveCallId());
        startCallActivity(phone.isVideoCall(), true);
    }

    /**
     * Receives dial requests delivered to the running activity.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        // Stored so later getIntent calls see the newest dial request.
        setIntent(newIntent);
        handleIntent(newIntent);
    }

    // Setting Dialer Intent
    private void handleIntent(Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_DIAL)) {
            // Only ACTION_DIAL intents prompt for a call; the "tel:" prefix is removed, so
            // "tel:5551234" becomes "5551234".
            final String number = intent.getDataString().replace("tel:", "");
            AlertDialog.Builder dialDialog = new AlertDialog.Builder(this);
            dialDialog.setTitle("Call");
            dialDialog.setMessage("Do you want to call " + number + "?");
            dialDialog.setNegativeButton("No", null);
            dialDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming finishes this activity and then places an audio call with the
                    // bare number as the call URI.
                    finish();
                    startAudioCall(number);
                }
            });
            dialDialog.create().show();
        }
        // Every intent, dial or not, is also passed to the callback tab when it is the visible
        // page.
        Fragment currentFragment = getVisibleFragment();
        if (currentFragment != null && currentFragment instanceof CallbackFragment) {
            ((CallbackFragment) currentFragment).intent(intent);
        }
    }

    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Looks the page up by the tag format the support FragmentPagerAdapter gives its
        // fragments, "android:switcher:<pager id>:<position>"; returns null when no fragment
        // carries that tag.
        return fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
    }

    public Contact findContactByNumber(String sipUri) {
        // The URI is reduced with getUserName, and the first contact holding that number wins;
        // null when none match or the list is empty.
        String number = getUserName(sipUri);
        for (Contact contact : contacts) {
            if (contact.containsNumber(number)) {
                return contact;
            }
        }
        return null;
    }

    public void dialAudio(View v) {
        // These view handlers forward straight to the dialer tab created in onCreate.
        dialerTab.dialAudio(v);
    }

    public void numPadClick(View v) {
        dialerTab.onKeyPress(v);
    }

    public void backSpace(View v) {
        dialerTab.backSpace(v);
    }

    public AbtoPhone getPhone() {
        return phone;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public String getCallUri() {
        return callUri;
    }

    public void setCallUri(String callUri) {
        this.callUri = callUri;
    }

    public String getMessageUri() {
        return messageUri;
    }

    public void setMessageUri(String messageUri) {
        this.messageUri = messageUri;
    }

    public void startVideoCall(String accountUri) {
        // Unlike startAudioCall, no call is placed here; it only records the URI and the current
        // active call id and opens the video call screen.
        setCallUri(accountUri);
        setCallId(phone.getActiveCallId());
        startCallActivity(true, false);
    }

    // Setting Number to Dialer Tab
    public void setPhoneOnDialerTab(String number){
        // Fills the dialer and switches to its page by looking up the dialer menu id in the
        // adapter.
        dialerTab.setPhoneNumber(number);
        pager.setCurrentItem(pageAdapter.getItemPositionById(R.id.navDialer));
    }

    public void startAudioCall(String accountUri) {
        setCallUri(accountUri);

        try {
            // Uses the current account; if startCall throws, the error is logged and the call
            // screen is still started with whatever id the phone then reports.
            phone.startCall(callUri, phone.getCurrentAccountId());
        } catch (RemoteException e) {
            Log.e("TabActivity", e.getMessage());
        }
        setCallId(phone.getActiveCallId());
        startCallActivity(false, false);
    }

    public void startCallActivity(boolean isVideo, boolean isIncoming) {
        // A service, not an activity, is started; the extras carry the whole call state, so callId
        // and callUri must already be set.
        Intent callStartIntent = new Intent(this, StartAVActivityService.class);
        callStartIntent.putExtra("incoming", isIncoming);
        callStartIntent.putExtra("call_id", callId);
        callStartIntent.putExtra("remote_contact", callUri);
        callStartIntent.putExtra("acc_id", phone.getCurrentAccountId());

        startService(callStartIntent);
    }

    // ASYNC TASK VERIFY PAYPAL
    private class GetPaypalTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = "";
            HttpClient httpClient = new DefaultHttpClient();

            try {

                AbtoPhone phone = ((AbtoApplication) getApplication()).getAbtoPhone();
                AbtoPhoneCfg cfg = phone.getConfig();

                int accId = (int) phone.getCurrentAccountId();
                String domain = cfg.getAccountDomain(accId);
                URI uri = new URI("http://" + domain + "/mbilling/index.php?paypal");

                HttpGet request = new HttpGet(uri);
                HttpResponse response = httpClient.execute(request);
                StatusLine status = response.getStatusLine();

                // The body is read only for a 200 status; lines are joined without separators, so
                // "1\n" still yields "1".
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                if (status.getStatusCode() == HttpStatus.SC_OK) {
                    String line = null;
                    while ((line = rd.readLine()) != null) {
                        result = result + line;
                    }
                }

            } catch (Exception e) {
            } finally {
                // Any failure leaves result empty, which onPostExecute treats as disabled; the
                // connection manager is shut down on every path.
                httpClient.getConnectionManager().shutdown();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            System.out.println("paypal -" + result + "-");
            if (result.equals("1")) {
                pageAdapter.addItem(buycreditTab, "Comprar Crédito");
            } else {
                bottomNavigation.getMenu().removeItem(R.id.navBuyCredit);
            }

        }
    }

    // ASYNC TASK VERIFY THE CALLBACK
    private class GetCallbackTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            HttpClient httpClient = new DefaultHttpClient();

            try {

                AbtoPhone phone = ((AbtoApplication) getApplication()).getAbtoPhone();
                AbtoPhoneCfg cfg = phone.getConfig();

                int accId = (int) phone.getCurrentAccountId();
                String domain = cfg.getAccountDomain(accId);
                URI uri = new URI("http://" + domain + "/mbilling/index.php?callback");

                HttpGet request = new HttpGet(uri);
                HttpResponse response = httpClient.execute(request);
                StatusLine status = response.getStatusLine();

                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                if (status.getStatusCode() == HttpStatus.SC_OK) {
                    String line = null;
                    while ((line = rd.readLine()) != null) {
                        result = result + line;
                    }
                }

            } catch (Exception e) {
            } finally {
                // An exception or a non-200 reply leaves result empty, so the callback item is
                // removed.
                httpClient.getConnectionManager().shutdown();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            System.out.println("paypal callback -" + result + "-");
            if (result.equals("1")) {
                pageAdapter.addItem(callbackTab, "Callback");
                pageAdapter.notifyDataSetChanged();
            } else {
                bottomNavigation.getMenu().removeItem(R.id.navCallback);
            }

        }
    }
}
