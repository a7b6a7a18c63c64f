/*
 * Shows an amount field and a button that opens the billing server's buy-credit page in a browser.
 * When the amount matches the numeric pattern, buycredit reads the current account's user name and
 * stored password from the SIP SDK config. It hashes the password to uppercase hex MD5, joins
 * user, hash and amount with pipes, and hands that string to BuyCreditTask. The task puts the
 * string in an "l" query parameter on a URL built from the account domain and starts an
 * ACTION_VIEW intent. Its onPostExecute then re-enables the button that buycredit disabled.
 */
package com.quaderex.mbilling.activity.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quaderex.mbilling.R;
import com.quaderex.mbilling.activity.MainActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.AbtoPhoneCfg;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class BuycreditFragment extends BaseFragment {
    public static final String TAB_NAME = "Comprar Crédito";
    /**
     * Query parameter that carries the pipe-joined user|hash|amount string to the server.
     */
    private static final String L_PARAM_NAME = "l";


    private MainActivity activity;
    private Button buyCreditButton;
    private TextView errorField;

    private EditText amountField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buycredit_fragment, container, false);
        amountField = view.findViewById(R.id.amount);
        buyCreditButton = view.findViewById(R.id.main_buycredit_button);
        errorField = view.findViewById(R.id.error_buycredit);
        // Reset on every inflation; buycredit disables the button while a task is running.
        buyCreditButton.setEnabled(true);
        buyCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buycredit(buyCreditButton);
            }
        });

        return view;
    }

    public void buycredit(View v) {
        String amountStr = amountField.getText().toString();
        // The pattern accepts one or more signed decimal numbers run together, so "10", "+2.5" and
        // even "1-2" pass, while "", "abc" and "1." do not.
        if (amountStr.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+")) {
            AbtoPhone abtoPhone = ((AbtoApplication) getActivity().getApplication()).getAbtoPhone();
            AbtoPhoneCfg config = abtoPhone.getConfig();
            String user = config.getAccountUserName((int) abtoPhone.getCurrentAccountId());
            String pass = config.getAccount(abtoPhone.getCurrentAccountId()).data;
            String password = md5(pass);
            // For user "u", hash "H" and amount "10", this step and the next build "u|H|10".
            String l = "|" + amountField.getText().toString();
            l = user + "|" + password + l;
            new BuyCreditTask().execute(l);
            // Stays disabled until BuyCreditTask's onPostExecute re-enables it.
            buyCreditButton.setEnabled(false);
        } else {
            // A non-matching amount starts no task, so the button stays enabled and only the
            // message field changes.
            buyCreditButton.setEnabled(true);
            errorField.setText("Wait ...");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any message left by an earlier task result when the fragment returns to the
        // foreground.
        errorField.setText("");
    }

    /**
     * Returns the 32-character uppercase hex MD5 of the password's bytes in the platform default
     * charset, or an empty string if MD5 is unavailable.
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
                // Masking with 0xFF maps a negative byte into 0–255, and a value such as 0x0A
                // gives "a", which the loop pads to "0a" so that each byte yields exactly two
                // digits.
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
        return R.id.navBuyCredit;
    }

    private class BuyCreditTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Nothing assigns a value here, so onPostExecute clears the message field.
            String result = "";
            try {
                List<NameValuePair> qparams = new ArrayList<NameValuePair>();
                qparams.add(new BasicNameValuePair(L_PARAM_NAME, params[0]));

                AbtoPhone abtoPhone = ((AbtoApplication) getActivity().getApplication()).getAbtoPhone();
                AbtoPhoneCfg config = abtoPhone.getConfig();

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + config.getAccountDomain((int) abtoPhone.getCurrentAccountId()) + "/mbilling/index.php/buyCredit/method/?" + URLEncodedUtils.format(qparams, "utf-8"))));

            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            errorField.setText(result);
            buyCreditButton.setEnabled(true);
            super.onPostExecute(result);
        }
    }
}
