/*
 * Shows a dial pad that edits a number field from key buttons with a short tone, starts an audio
 * call through the host activity, and shows the account's credit. On every resume, onResume builds
 * a credential from the current SIP account's user name and the uppercase hex MD5 of its stored
 * password, then runs GetCreditTask. That task sends the credential as the "l" query parameter to
 * an HTTP endpoint on the account's domain, cuts the "[credit]" and "[currency]" tags out of the
 * reply body, and writes the result, or "-", into the credit view. The tone generator lives as
 * long as the fragment and is released in onDestroy.
 */
package com.quaderex.mbilling.activity.fragment;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quaderex.mbilling.R;
import com.quaderex.mbilling.activity.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

public class DialerFragment extends BaseFragment {

    public static final String TAB_NAME = "Fone";

    public static final String DIAL_AUDIO_TAG = "dialAudio";
    public static final String DIAL_VIDEO_TAG = "dialVideo";

    private EditText callNumberField;
    private MainActivity activity;
    private TextView dialerCredit;

    private static final String L_PARAM_NAME = "l";
    /**
     * Plays key tones on the music stream at volume 50 of 100; onKeyPress catches any exception
     * from startTone, so a tone after release does not crash the key handler.
     */
    ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.screen_dial, container, false);
        callNumberField = view.findViewById(R.id.dial_sip_number);
        activity = (MainActivity) getActivity();
        dialerCredit = view.findViewById(R.id.dialer_credit);

        // Only marks the text selectable, so a cursor and selection can exist; all edits come from
        // the keypad handlers below.
        disableSoftInputFromAppearing(callNumberField);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        AbtoPhone abtoPhone = ((AbtoApplication) getActivity().getApplication()).getAbtoPhone();
        AbtoPhoneCfg cfg = abtoPhone.getConfig();

        // credential string is sip_name + "|" + md5(sip_password)
        String sip_name = cfg.getAccountUserName((int) abtoPhone.getCurrentAccountId());
        String sip_password = cfg.getAccount(abtoPhone.getCurrentAccountId()).data;
        // md5 returns "" if the MD5 algorithm is unavailable, and the credential then ends right
        // after the "|".
        sip_password = md5(sip_password);

        // The task runs in the background, and its result reaches dialerCredit in onPostExecute.
        new GetCreditTask().execute(sip_name + "|" + sip_password);
    }

    /**
     * Masks each digest byte with 0xFF so negative bytes don't sign-extend, then pads to two hex
     * digits. For example, byte 0x0A gives "a", then "0a", then "0A" after uppercasing, so a
     * digest always yields 32 characters. getBytes uses the platform default charset.
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString().toUpperCase();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The key's tag string replaces the selected range or is inserted at the caret, and the caret
     * then goes one position past the range start. Selections can run backwards, so the second
     * branch swaps the bounds. Example: text "123" with selection 1..3 and key "9" gives "19" with
     * the caret at 2.
     */
    public void onKeyPress(View v) {

        int end = callNumberField.getSelectionEnd();
        int start = callNumberField.getSelectionStart();

        Editable editable = callNumberField.getEditableText();

        String keyValue = (String) v.getTag();

        if (end > start) {
            editable.replace(start, end, keyValue);
            end = start + 1;
        } else if (start > end) {
            editable.replace(end, start, keyValue);
            end = end + 1;
        } else {
            editable.insert(start, keyValue);
            end = start + 1;
        }

        // setText resets the selection, so the caret has to be restored afterwards.
        callNumberField.setText(editable.toString());
        callNumberField.setSelection(end);
        try {
            toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void disableSoftInputFromAppearing(EditText editText) {
        editText.setTextIsSelectable(true);
    }

    /**
     * An empty field is ignored; the button is disabled only for the duration of the
     * startAudioCall call.
     */
    public void dialAudio(View v) {
        String num = callNumberField.getText().toString();
        if (num.length() != 0) {
            v.setEnabled(false);
            activity.startAudioCall(num);
            v.setEnabled(true);
        }
    }

    /**
     * With a bare caret, this deletes the character before it and moves the caret back one. With a
     * selection, it deletes the range and puts the caret at its start. A bare caret at 0 takes the
     * else branch and deletes the empty range 0..0, which changes nothing.
     */
    public void backSpace(View v) {
        String source = callNumberField.getText().toString();
        int selStart = callNumberField.getSelectionStart();
        int selEnd = callNumberField.getSelectionEnd();
        if ((selStart == selEnd) && selStart != 0) {
            Editable editable = callNumberField.getText();
            source = editable.delete(selStart - 1, selStart).toString();
            callNumberField.setText(source);
            callNumberField.setSelection(selStart - 1);
        } else {
            source = callNumberField.getText().delete(selStart, selEnd).toString();
            callNumberField.setText(source);
            callNumberField.setSelection(selStart);
        }
    }

    public void setPhoneNumber(String number){
        // Values containing "@" are kept whole as SIP addresses; otherwise every non-digit is
        // stripped, so "+1 (555) 010-2" becomes "15550102".
        if (!number.contains("@")) number = number.replaceAll("\\D+","");
        callNumberField.setText(number);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        toneGen1.release();
    }

    @Override
    public int getNavId() {
        return R.id.navDialer;
    }

    /**
     * Takes the credential string and yields the display text for the credit, or null when no
     * credit tag was found.
     */
    private class GetCreditTask extends AsyncTask<String, Void, String> {

        private static final String CREDIT_TAG = "[credit]";
        private static final String CURRENCY_TAG = "[currency]";
        private static final String PARAM_DIVIDER = "=>";

        @Override
        protected String doInBackground(String... strings) {
            String response = "";

            HttpClient client = new DefaultHttpClient();

            // With no argument, response stays "" and parsing yields null, so the view shows "-".
            if (strings.length > 0) {
                try {
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair(L_PARAM_NAME, strings[0]));

                    // Reads the account domain again here, through getActivity() on the background
                    // thread.
                    AbtoPhone abtoPhone = ((AbtoApplication) getActivity().getApplication()).getAbtoPhone();
                    AbtoPhoneCfg cfg = abtoPhone.getConfig();
                    // URLEncodedUtils encodes the credential in UTF-8, so the "|" separator is
                    // sent as %7C.
                    String url = "http://" + cfg.getAccountDomain((int) abtoPhone.getCurrentAccountId()) +
                        "/mbilling/index.php/mBillingSoftphone/read/?" + URLEncodedUtils.format(params,"utf-8");

                    URI uri = new URI(url);
                    HttpResponse result = client.execute(new HttpGet(uri));


                    BufferedReader rd = new BufferedReader(
                            new InputStreamReader(result.getEntity().getContent()));

                    // The body is read only on HTTP 200. Other statuses, and any exception (which
                    // the empty catch swallows), leave response as "".
                    if (result.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String line = "";
                        while ((line = rd.readLine()) != null) {
                            response += line;
                        }
                    }


                } catch (Exception e) {
                } finally {
                    // Runs on both success and failure, so the client's connections are closed
                    // every time.
                    client.getConnectionManager().shutdown();
                }
            }
            return parceCredit(response);

        }

        /**
         * Example: "[credit] => 12.5 [currency] => USD" gives the credit tag "[credit] => 12.5 "
         * with value "12.5" and the currency value "USD", so the result is "USD 12.5". The
         * currency is only added when a credit tag exists.
         */
        private String parceCredit(String src) {
            String result = null;

            String creditTag = getTag(src, CREDIT_TAG);

            if (creditTag != null) {
                result = getTagValue(creditTag);

                String currencyTag = getTag(src, CURRENCY_TAG);
                if (currencyTag != null) {
                    String currency = getTagValue(currencyTag);

                    if (currency != null) {
                        result = String.format("%1$s %2$s", currency, result);
                    }
                }
            }

            return result;
        }

        /**
         * Returns the text from the tag up to the nearest later "[", "(", ")" or "<", or up to the
         * end. -1 is removed from the set so that a missing delimiter is not taken as the minimum.
         */
        private String getTag(String src, String tagStart) {
            String result = null;

            int start = src.indexOf(tagStart);
            if (start != -1) {
                Set<Integer> hashSet = new HashSet<>();
                hashSet.add(src.indexOf("[", start + 1));
                hashSet.add(src.indexOf("(", start + 1));
                hashSet.add(src.indexOf(")", start + 1));
                hashSet.add(src.indexOf("<", start + 1));
                hashSet.remove(-1);


                int end = -1;
                if (hashSet.size() > 0) {
                    end = Collections.min(hashSet);
                }

                if (end != -1) {
                    result = src.substring(start, end);
                } else {
                    result = src.substring(start);
                }
            }

            return result;
        }

        /**
         * Drops all spaces, then takes what follows the first "=>"; the 2 is the divider's length.
         * It returns null when there is no divider or nothing after it.
         */
        private String getTagValue(String tag) {
            String result = null;
            tag = tag.replaceAll(" ", "");
            int pos = tag.indexOf(PARAM_DIVIDER);
            if (pos != -1) {
                if (tag.length() > pos + 2) {
                    result = tag.substring(pos + 2);
                }
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            // Shows "..." as a loading placeholder on the UI thread before the request starts.
            if (dialerCredit != null) dialerCredit.setText("...");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            if (dialerCredit != null) {
                if (s != null) {
                    // The label comes from the credit_info string resource, followed by the parsed
                    // text.
                    dialerCredit.setText(dialerCredit.getContext().getString(R.string.credit_info) + " " + s);
                } else {
                    dialerCredit.setText("-");
                }
            }
            super.onPostExecute(s);
        }
    }
}
