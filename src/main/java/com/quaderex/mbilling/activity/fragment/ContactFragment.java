/*
 * Shows the device's contacts in a fast-scroll list with a text filter, and turns a tapped contact
 * into a number on the dialer tab. The contacts list is created here, shared with MainActivity
 * through setContacts and given to the adapter. GetContactsTask fills that same list in place, so
 * all three see the loaded contacts. Tapping a contact opens a dialog of its phone types, led by a
 * SIP address row when the contact has one. Choosing a type with several numbers opens a second
 * dialog to pick the number.
 */
package com.quaderex.mbilling.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.quaderex.mbilling.R;
import com.quaderex.mbilling.activity.MainActivity;
import com.quaderex.mbilling.adapter.CotactsRVAdapter;
import com.quaderex.mbilling.model.Contact;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.abtollc.sdk.AbtoPhone;

public class ContactFragment extends BaseFragment {
    public static final String TAB_NAME = "Contatos";
    public static final int START_CHAT = 3;
    public static final int CALL_VIDEO = 2;
    public static final int CALL_AUDIO = 1;

    private MainActivity activity;
    private AbtoPhone abtoPhone;
    private ProgressBar loadingControl;
    private FastScrollRecyclerView contactList;
    private CotactsRVAdapter contactAdapter;
    private EditText search;


    /**
     * The same list object is held by MainActivity and the adapter; GetContactsTask clears and
     * refills it rather than replacing it, so those references stay current.
     */
    List<Contact> contacts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_fragment, container, false);
        activity = (MainActivity) getActivity();
        abtoPhone = activity.getPhone();
        contacts = new ArrayList<Contact>();
        // Shared before loading starts, so the activity sees the list fill in once the task
        // finishes.
        activity.setContacts(contacts);
        loadingControl = view.findViewById(R.id.contact_loading_control);
        contactList = view.findViewById(R.id.contacts_list);
        contactAdapter = new CotactsRVAdapter(contacts, activity);
        contactList.setAdapter(contactAdapter);
        contactList.setLayoutManager(new LinearLayoutManager(getActivity()));

        search = view.findViewById(R.id.contact_filter);

        // Loads contacts off the UI thread each time the view is created; until the task finishes,
        // the progress bar shows in place of the list.
        new GetContactsTask().execute();

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change reruns the adapter's filter with the whole current text.
                contactAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        contactAdapter.setOnItemClickListener(new CotactsRVAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Contact item, int position) {
                ContactFragment.this.onItemClick(item);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the rows whenever the fragment returns to the foreground.
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // The adapter is null before the first onCreateView, so a call made before the view exists
        // does nothing.
        if (contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }
    }

    public void onItemClick(final Contact contact) {
        // The keys of getPhones are phone type codes, and the dialog rows map back to them by
        // index.
        final Object[] typeCodes = contact.getPhones().keySet().toArray();

        // A contact with neither phone numbers nor a SIP address opens no dialog.
        if (typeCodes.length == 0 && !contact.hasSipNumber()) return;

        // With a SIP address and two phone types, there are 3 rows: row 0 is the SIP address, and
        // rows 1 and 2 are typeCodes[0] and typeCodes[1].
        CharSequence[] types = new CharSequence[contact.hasSipNumber() ? typeCodes.length + 1 : typeCodes.length];
        for (int i = 0; i < types.length; i++) {
            // With a SIP address, the first row is that address and the phone types follow.
            types[i] = contact.hasSipNumber() && i == 0 ? "SIP address" : Phone.getTypeLabel(activity.getResources(),
                    (Integer) typeCodes[contact.hasSipNumber() ? i - 1 : i], "");
        }

        showListDialog("Choose call type", types, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Undoes the SIP row offset: with a SIP address, row 0 gives -1, which means the
                // SIP address itself; without one, the row index is the type index.
                int typeIndex = contact.hasSipNumber() ? which - 1 : which;
                if (typeIndex == -1) {
                    activity.setPhoneOnDialerTab(contact.getSipNumber());
                    dialog.dismiss();
                    return;
                }

                final Map<String, Integer> numbers = contact.getPhones().get(typeCodes[typeIndex]);

                // The numbers of the chosen type are the keys of its map; a single number goes
                // straight to the dialer, while several open a second dialog.
                final CharSequence[] numbersArray = numbers.keySet().toArray(new CharSequence[numbers.size()]);
                if (numbersArray.length > 1) {
                    showListDialog("choose number", numbersArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           activity.setPhoneOnDialerTab((String) numbersArray[which]);
                            dialog.dismiss();

                        }
                    });
                } else {
                    activity.setPhoneOnDialerTab((String) numbersArray[0]);
                }
                // The type dialog is closed in every case, including when the number dialog has
                // just been opened.
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds and shows a list dialog whose item taps go to clickListener and whose Cancel button
     * only dismisses it.
     */
    private void showListDialog(String title, CharSequence[] items, DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, clickListener)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private class GetContactsTask extends AsyncTask<Void, Void, List<Contact>> {

        @Override
        protected void onPreExecute() {
            loadingControl.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.GONE);
            // Empties the shared list before loading so that a reload does not duplicate entries.
            contacts.clear();

            super.onPreExecute();
        }

        @Override
        protected List<Contact> doInBackground(Void... params) {
            // Builds a separate list on the background thread and sorts it by Contact's natural
            // order; the shared list is only touched on the UI thread, in onPostExecute.
            List<Contact> contacts = Contact.getAllContacts(activity);
            Collections.sort(contacts);
            return contacts;
        }

        @Override
        protected void onPostExecute(List<Contact> result) {
            loadingControl.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
            // Appends the sorted result to the shared list in place, then redraws the adapter's
            // rows.
            contacts.addAll(result);
            contactAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

    public int getNavId() {
        return R.id.navContacts;
    }
}
