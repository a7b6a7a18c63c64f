/*
 * Sign-in screen that requests permissions, starts the phone SDK and registers a SIP account
 * before opening MainActivity. Initialization reports through onInitializeState. On SUCCESS with a
 * stored account it registers automatically; otherwise it waits for register() from the button. A
 * successful registration arrives in onRegistered, which opens the dialer. The registration
 * listener is detached in onPause and re-attached in onResume, so results only reach a visible
 * screen. The progress dialog and the enabled state of the register button track whichever step is
 * in flight.
 */
package com.quaderex.mbilling.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quaderex.mbilling.R;
import com.quaderex.mbilling.SoftphonePermission;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.OnInitializeListener;
import org.abtollc.sdk.OnRegistrationListener;
import org.abtollc.utils.Log;

public class LoginActivity extends AppCompatActivity implements OnInitializeListener, OnRegistrationListener {

    /**
     * Account id passed to MainActivity as acc_id; it is set from the current account or from a
     * new addAccount.
     */
    private int accId;
    public Button registerButton;
    public EditText pass;
    public EditText user;
    private ProgressDialog dialog;
    private AlertDialog errorDialog;
    private AbtoPhone abtoPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        user = findViewById(R.id.login_username);
        pass = findViewById(R.id.login_password);
        registerButton = findViewById(R.id.main_sing_in_button);
        Button signUpLink = findViewById(R.id.sign_up_link);
        SoftphonePermission.requestPermissions(this);
        abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();

        //Autocomplete acc data
        Bundle extras = getIntent().getExtras();
        // Both sign-up extras must be present; the account is then added at once and its
        // credentials are shown.
        if (extras != null && extras.containsKey("signup_username") && extras.containsKey("signup_password")) {
            final String signup_username = extras.getString("signup_username");
            final String signup_password = extras.getString("signup_password");

            // Plain text input, so the pre-filled sign-up password is visible.
            pass.setInputType(InputType.TYPE_CLASS_TEXT);
            signUpLink.setVisibility(View.GONE);
            abtoPhone.getConfig().addAccount(getString(R.string.server), null, signup_username, signup_password, null, signup_username, 120, true);

            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Your new account!");
            alert.setMessage("Your Username is:" + signup_username + "\nYour Password is:" + signup_password);
            alert.setPositiveButton("Close Alert", null);
            alert.setNeutralButton("Share", new DialogInterface.OnClickListener() {
                @Override

                public void onClick(DialogInterface dialog, int which) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    String user_acc = "Your Username is:" + signup_username + "\nYour Password is:" + signup_password;
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, user_acc);
                    startActivity(Intent.createChooser(sendIntent, "Send your user and pass to...."));
                }
            });
            alert.show();
        }

        // Set before initialize so a registration started by onInitializeState reports here.
        abtoPhone.setRegistrationStateListener(this);

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error").setPositiveButton("Ok", null);
        errorDialog = builder.create();

        // The listener is set before initialize() so START, FAIL and SUCCESS reach this screen.
        abtoPhone.setInitializeListener(this);
        abtoPhone.initialize();

        // The loading dialog is shown only if the phone is not already running.
        if (!abtoPhone.isActive()) {
            dialog.setMessage("Loading...");
            dialog.show();
        }

        //autocomplete form data
        if (abtoPhone.getCurrentAccountId() != -1) {
            accId = (int) abtoPhone.getCurrentAccountId();
            user.setText(abtoPhone.getConfig().getAccountUserName(accId));
            pass.setText(abtoPhone.getConfig().getAccount(accId).data);
        }

        //Create button listener to execute method when it is pressed
        signUpLink.setOnClickListener(new View.OnClickListener() {

            // Set what will be executed when signUpLink is pressed
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(i);
                // Finishing keeps Back on the sign-up screen from returning to this login screen.
                finish();
            }

        });
    }

    @Override
    protected void onPause() {
        // Detaching means a result that arrives while paused is not handled here; onResume
        // re-attaches.
        abtoPhone.setRegistrationStateListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        abtoPhone.setRegistrationStateListener(this);
        super.onResume();
    }

    /**
     * Returns the current account's domain, or the configured server when no account exists.
     */
    public String getAccDomain() {
        if (abtoPhone.getCurrentAccountId() != -1) {
            return abtoPhone.getConfig().getAccountDomain((int) abtoPhone.getCurrentAccountId());
        } else {
            return getString(R.string.server);
        }
    }

    public void register(View view) {
        if (user == null || pass == null) {
            return;
        }
        // Empty username or password does nothing, without any message.
        if (user.getText().length() != 0 && pass.getText().length() != 0) {
            //register new account
            accId = (int) abtoPhone.getConfig().addAccount(getString(R.string.server),
                    null,
                    user.getText().toString(),
                    pass.getText().toString(),
                    null, user.getText().toString(), 120, true);

            // addAccount returned -1, so no registration is tried and no UI changes.
            if (accId == -1) {
                return;
            }
            // A dialog already showing is kept as it is; otherwise a new non-cancelable one is
            // shown.
            if (!dialog.isShowing()) {
                dialog = new ProgressDialog(this);
                dialog.setCancelable(false);
                dialog.show();
                dialog.setMessage("Registration...");
            }
            // Stays disabled until onRegistered, onRegistrationFailed or onUnRegistered enables it
            // again, or register() below fails.
            registerButton.setEnabled(false);
            try {
                abtoPhone.register();
            } catch (RemoteException e) {
                e.printStackTrace();
                registerButton.setEnabled(true);
                dialog.dismiss();
                errorDialog.setMessage(e.getMessage());
                errorDialog.show();
            }
        }
    }

    public void signUp(View view) {
        // The sign-up page URL is built from the server string resource.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.server) + "/mbilling/index.php/signup/add")));
    }

    @Override
    public void onRegistered(long accountId) {
        // Replaces the main-thread handler installed by Softphone. From now on an uncaught
        // exception unregisters and destroys the phone and exits the process with -1, and it is no
        // longer passed to the thread group.
        getMainLooper().getThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e("ScreenHome", ex.getMessage(), ex);
                try {
                    abtoPhone.unregister();
                    abtoPhone.destroy();
                } catch (RemoteException e) {
                    Log.e("ScreenHome", e.getMessage(), e);
                }
                LoginActivity.this.finish();
                /* Exit from application properly */
                System.exit(-1);
            }
        });

        // Restores the button disabled by register() before leaving for the dialer.
        if (!registerButton.isEnabled()) {
            registerButton.setEnabled(true);
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        startScreenDialer();
    }

    @Override
    public void onRegistrationFailed(long accountId, int statusCode, String statusText) {
        // Re-enables retry and shows the SIP code and text, for example "Status code: 403".
        registerButton.setEnabled(true);
        dialog.dismiss();

        errorDialog.setMessage("Registration failed:\n" + "Status code: " + statusCode + "\nMessage: " + statusText);
        errorDialog.show();
    }

    @Override
    public void onUnRegistered(long accountId) {
        registerButton.setEnabled(true);
        dialog.dismiss();
    }

    @Override
    public void onInitializeState(InitializeState state, String message) {
        // START shows the loading dialog if it is hidden, FAIL shows the SDK message, and SUCCESS
        // either waits for manual sign-in or re-registers the stored account.
        switch (state) {
            case START:
                if (!dialog.isShowing()) {
                    dialog.setMessage("Loading...");
                    dialog.show();
                }
                break;
            case FAIL:
                dialog.dismiss();
                if (errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                errorDialog.setMessage(message);
                errorDialog.show();
                break;
            case SUCCESS:
                dialog.dismiss();

                // No stored account under accId means the user must sign in with the form.
                if (abtoPhone.getConfig().getAccount(accId) == null) {
                    //first application launch, need add account
                    abtoPhone.setRegistrationStateListener(this);
                    Log.d("ScrinHome", "Initialization success");
                    dialog.dismiss();
                }

                else {

                    // accId is refreshed from the phone's current account before registering, so
                    // the dialer gets that id.
                    accId = (int) abtoPhone.getCurrentAccountId();
                    try {
                        abtoPhone.register();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        errorDialog.setMessage(e.getMessage());
                        errorDialog.show();
                    }
                }
                break;
        }
    }

    /**
     * Opens MainActivity with the account id as acc_id; this screen is not finished.
     */
    public void startScreenDialer(){
        Intent intent = new Intent(this,MainActivity.class);
        intent.putExtra("acc_id", accId);
        startActivity(intent);
    }
}
