/*
 * Collects sign-up details, validates them on the main thread and sends them to the server's
 * signup endpoint in a background GET. A response starting with "Success" carries a username and
 * password, which are passed to the login screen and also added as an account on the shared phone.
 * Any other response, including an exception's text, is shown as a toast and the button is enabled
 * again. The second button just switches to the login screen.
 */
package com.quaderex.mbilling.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quaderex.mbilling.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.AbtoPhoneCfg;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends Activity {
    private Button btnSendSignUpform;
    private Button btnLinkToLoginScreen;

    private EditText signup_name;
    private EditText signup_email;
    private EditText signup_city;
    private EditText signup_phone;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        signup_name = findViewById(R.id.signup_name);
        signup_email = findViewById(R.id.signup_email);
        signup_city = findViewById(R.id.signup_city);
        signup_phone = findViewById(R.id.signup_phone);

        btnSendSignUpform = findViewById(R.id.btnSendSignUpform);
        btnLinkToLoginScreen = findViewById(R.id.btnLinkToLoginScreen);

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        btnSendSignUpform.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String email = signup_email.getText().toString();
                String name = signup_name.getText().toString();
                String city = signup_city.getText().toString();
                String phone = signup_phone.getText().toString();

                // Checks run in order and stop at the first failure: empty name, name under 4
                // characters, malformed non-empty email, empty email, empty city; phone is never
                // checked and may be empty. A name of "Ana" (3 characters) gets the minimum-length
                // message.
                if (name.length() == 0) {
                    Toast f = Toast.makeText(getApplicationContext(), R.string.please_enter_your_name, Toast.LENGTH_LONG);
                    f.setGravity(Gravity.CENTER, 0, 0);
                    f.show();

                } else if (name.length() < 4) {
                    Toast f = Toast.makeText(getApplicationContext(), R.string.minimal_4_char, Toast.LENGTH_LONG);
                    f.setGravity(Gravity.CENTER, 0, 0);
                    f.show();

                } else if (email.length() > 0 && !isEmailValid(email)) {
                    Toast f = Toast.makeText(getApplicationContext(), R.string.email_invalid, Toast.LENGTH_LONG);
                    f.setGravity(Gravity.CENTER, 0, 0);
                    f.show();

                } else if (email.length() == 0) {
                    Toast f = Toast.makeText(getApplicationContext(), R.string.please_enter_your_email, Toast.LENGTH_LONG);
                    f.setGravity(Gravity.CENTER, 0, 0);
                    f.show();

                } else if (city.length() == 0) {
                    Toast f = Toast.makeText(getApplicationContext(), R.string.please_enter_your_city, Toast.LENGTH_LONG);
                    f.setGravity(Gravity.CENTER, 0, 0);
                    f.show();

                } else {
                    // The button stays disabled while the task runs and is enabled again only on
                    // failure, which blocks a second submission.
                    btnSendSignUpform.setEnabled(false);
                    btnSendSignUpform.setText(getString(R.string.registering) + "...");
                    // Argument order is fixed: doInBackground reads email, name, city and phone by
                    // index 0 to 3.
                    new SendSignupTask().execute(email, name, city, phone);
                }
            }

        });

        // Link to Login Screen
        btnLinkToLoginScreen.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Leaves sign-up for the login screen and finishes this activity, so back does not
                // return here.
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    // EMAIL VALIDATION
    public static boolean isEmailValid(String c) {
        Pattern valid = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher m = valid.matcher(c);

        return m.matches();
    }

    // SEND SIGN-UP FORM
    private class SendSignupTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            HttpClient httpClient = new DefaultHttpClient();
            try {
                // With no params no request is sent and the empty result reaches the failure
                // branch.
                if (params.length > 0) {
                    List<NameValuePair> lNameValuePairs = new ArrayList<NameValuePair>();
                    lNameValuePairs.add(new BasicNameValuePair("email", params[0]));
                    lNameValuePairs.add(new BasicNameValuePair("firstname", params[1]));
                    lNameValuePairs.add(new BasicNameValuePair("city", params[2]));
                    lNameValuePairs.add(new BasicNameValuePair("phone", params[3]));
                    lNameValuePairs.add(new BasicNameValuePair("user", "signupagent"));

                    Log.d("ScreenAV", "http://" + getString(R.string.server) + "/mbilling/index.php/joomla/signup?"
                            + URLEncodedUtils.format(lNameValuePairs, "utf-8"));

                    // URLEncodedUtils form-encodes each value, so a city "Sao Paulo" is sent as
                    // "Sao+Paulo"; the host comes from the server string resource.
                    URI uri = new URI("http://" + getString(R.string.server) + "/mbilling/index.php/joomla/signup?"
                            + URLEncodedUtils.format(lNameValuePairs, "utf-8"));

                    HttpGet request = new HttpGet(uri);
                    HttpResponse response = httpClient.execute(request);
                    StatusLine status = response.getStatusLine();

                    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                    // A non-200 reply leaves result empty, so the failure toast shows no text.
                    if (status.getStatusCode() == HttpStatus.SC_OK) {
                        String line = null;
                        while ((line = rd.readLine()) != null) {
                            result = result + line;
                        }
                    }
                }
            } catch (Exception e) {
                // The exception text becomes the result so it reaches the user in the failure
                // toast.
                result = e.toString();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("ScreenAV", result.startsWith("Success") ? "Success" : result);

            // The success body is split on ':' with the username at index 1 and the password at
            // index 2, as in "Success:1001:pw"; fewer than three parts throws
            // ArrayIndexOutOfBoundsException.
            if (result.startsWith("Success")) {
                btnSendSignUpform.setText(getString(R.string.wait) + "...");
                String[] separated = result.split(":");
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                i.putExtra("signup_username", separated[1]);
                i.putExtra("signup_password", separated[2]);
                startActivity(i);

                // The activity finishes before the toasts; they use the application context, so
                // they still appear over the login screen.
                finish();

                Toast toastSuccess = Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_LONG);
                toastSuccess.setGravity(Gravity.CENTER, 0, 0);
                toastSuccess.show();

                Toast toastUsername = Toast.makeText(getApplicationContext(), getString(R.string.your_username_is)
                        + ":" + separated[1], Toast.LENGTH_LONG);
                toastUsername.setGravity(Gravity.CENTER, 0, 0);
                toastUsername.show();

                Toast toastEmail = Toast.makeText(getApplicationContext(), R.string.check_your_email, Toast.LENGTH_LONG);
                toastEmail.setGravity(Gravity.CENTER, 0, 0);
                toastEmail.show();

                // The same credentials are added as an account on the shared phone, after the
                // login screen has already been started.
                AbtoPhone phone = ((AbtoApplication) getApplication()).getAbtoPhone();

                Log.d("ScreenAV", "set user and pass in ABTO" + separated[1]);
                AbtoPhoneCfg config = phone.getConfig();
                config.addAccount(getString(R.string.server), null, separated[1], separated[2],
                        null, separated[1], 120, true);

            } else {
                // The button is enabled again for a retry and its text is set to the sign-in
                // title.
                btnSendSignUpform.setEnabled(true);
                Toast f = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG);
                f.setGravity(Gravity.CENTER, 0, 0);
                f.show();
                btnSendSignUpform.setText(getString(R.string.login_sign_title) + "...");
            }
        }
    }


}
