/*
 * Lets the user request a callback: they give their own number and a destination, and the billing
 * server is asked to connect them. The own-number field is pre-filled from the SIM's line number.
 * The destination search view's text, or a contact picked from its suggestions and delivered
 * through intent, is mirrored into resultContact, which callback reads. callback builds user|MD5
 * hash|own number|destination from the current SIP account and starts CallbackTask. That task
 * sends the string as an l query parameter in an HTTP GET to the account domain's callback
 * endpoint, shows the response body or the exception text, and re-enables the button.
 */
package com.quaderex.mbilling.activity.fragment;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.quaderex.mbilling.R;
import com.quaderex.mbilling.activity.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.AbtoPhoneCfg;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CallbackFragment extends BaseFragment {
    public static final String TAB_NAME = "Callback";

    /**
     * Query parameter name for the pipe-joined request string.
     */
    private static final String L_PARAM_NAME = "l";

    private MainActivity activity;
    private Button callbackButton;
    private TextView errorField;

    private EditText yourNumberField;
    private SearchView destinationField;
    private TextView resultContact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.callback_fragment, container, false);
        yourNumberField = view.findViewById(R.id.your_number);
        destinationField = view.findViewById(R.id.destination);
        callbackButton = view.findViewById(R.id.main_callback_button);
        errorField = view.findViewById(R.id.error_callback);
        resultContact = view.findViewById(R.id.searchViewResult);

        // Reset on every inflation; callback disables the button while a request is running.
        callbackButton.setEnabled(true);
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null or an empty string for some SIMs, which leaves the field
        // for the user to fill in.
        String simNumber = telephonyManager.getLine1Number();
        yourNumberField.setText(simNumber);
        // Binds the search view to the activity's searchable configuration, which is where its
        // suggestions come from.
        configuraSearchView();

        destinationField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Every keystroke and every submit overwrite resultContact, so callback sends
                // whatever was typed last, or the contact most recently chosen through intent.
                resultContact.setText(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                resultContact.setText(query);
                return true;
            }
        });

        callbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback(callbackButton);
            }
        });

        return view;
    }

    private void configuraSearchView(){
        final SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
        destinationField.setSearchableInfo(searchableInfo);
    }

    /**
     * Only the suggestion-click action changes resultContact, setting it to "Name - number"; any
     * other intent is ignored.
     */
    public void intent(Intent intent) {
        if ("android.provider.Contacts.SEARCH_SUGGESTION_CLICKED".equals(intent.getAction())) {
            String displayName = getDisplayNameForContact(intent);
            resultContact.setText(displayName);
        }
    }

    /**
     * Reads the display name and _ID from the first row of the clicked suggestion's data URI. It
     * then queries the phone rows whose CONTACT_ID equals that _ID and takes the number from the
     * first one. When there is no phone row, the result ends in " - " with an empty number.
     */
    private String getDisplayNameForContact(Intent intent) {

        Cursor phoneCursor = getActivity().getContentResolver().query(intent.getData(), null, null, null, null);
        phoneCursor.moveToFirst();
        int idDisplayName = phoneCursor.getColumnIndex(Phone.DISPLAY_NAME);
        int idContactId = phoneCursor.getColumnIndex(Phone._ID);
        String contactId = phoneCursor.getString(idContactId);
        String phoneNumber = "";
        Cursor phonesCursor = getActivity().getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
        if (phonesCursor.moveToNext()) {
            phoneNumber = phonesCursor
                    .getString(phonesCursor.getColumnIndex(Phone.NUMBER));
        }
        phonesCursor.close();
        // phoneCursor has to stay open until the name is read here, after the phone cursor is
        // already closed.
        String contactName = phoneCursor.getString(idDisplayName);
        phoneCursor.close();
        return contactName + " - " + phoneNumber;
    }

    @Override
    public void onResume() {
        super.onResume();
        errorField.setText("");
    }

    public void callback(View v) {
        AbtoPhone abtoPhone = ((AbtoApplication) getActivity().getApplication()).getAbtoPhone();
        AbtoPhoneCfg config = abtoPhone.getConfig();
        String user = config.getAccountUserName((int) abtoPhone.getCurrentAccountId());
        String pass = config.getAccount(abtoPhone.getCurrentAccountId()).data;
        String password = md5(pass);
        // For user "u", hash "H", own number "555" and destination "Ann - 777", these steps build
        // "u|H|555|Ann - 777".
        String l = "|" + yourNumberField.getText().toString();
        String source = resultContact.getText().toString();
        l = user + "|" + password + l + "|" + source;
        new CallbackTask().execute(l);
        // Stays disabled until CallbackTask's onPostExecute re-enables it.
        callbackButton.setEnabled(false);

    }

    /**
     * Gives the same uppercase 32-digit hex MD5 of the default-charset bytes as the buy-credit
     * screen, or an empty string if MD5 is unavailable.
     */
    public String md5(String password) {
        String md5 = "";
        try {
            //Hashear pass con MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(password.getBytes());
            byte messageDigest[] = digest.digest();
            // Crear Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // 0xFF masking turns negative bytes into 0–255, and single digits are zero-padded,
                // so 0x0A becomes "0a" and every byte gives two characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5 = hexString.toString();
            md5 = md5.toUpperCase();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }


    public int getNavId() {
        return R.id.navCallback;
    }

    private class CallbackTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            // A new client is created for each request, and the finally block shuts down its
            // connection manager whether the request succeeds or throws.
            HttpClient client = new DefaultHttpClient();

            // Called without an argument, the task sends nothing and returns an empty result.
            if (params.length > 0) {
                try {
                    List<NameValuePair> qparams = new ArrayList<NameValuePair>();
                    qparams.add(new BasicNameValuePair(L_PARAM_NAME, params[0]));
                    AbtoPhone abtoPhone = ((AbtoApplication) getActivity().getApplication()).getAbtoPhone();
                    AbtoPhoneCfg config = abtoPhone.getConfig();
                    URI uri = new URI("http://" + config.getAccountDomain((int) abtoPhone.getCurrentAccountId()) + "/mbilling/index.php/call0800Web/callback/?" + URLEncodedUtils.format(qparams, "utf-8"));
                    HttpGet get = new HttpGet(uri);
                    HttpResponse response = client.execute(get);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    // Only a 200 response has its body read; its lines are concatenated with the
                    // line breaks dropped, and any other status leaves the result empty.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            result += line;
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a malformed URI or a network error, puts the
                    // exception's text in the message field instead of a server reply.
                    result = e.toString();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Shows the server reply or error text and makes the button usable again.
            errorField.setText(result);
            callbackButton.setEnabled(true);
            super.onPostExecute(result);
        }
    }
}
