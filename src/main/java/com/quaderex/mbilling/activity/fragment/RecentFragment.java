/*
 * Lists recent calls from the SIP SDK call log, redials an entry when it is tapped, and offers a
 * context menu to delete one entry or all of them. refreshList refills the shared recent list,
 * classifies each call by direction, duration and who hung up, and labels it with a matched
 * contact's name or the user part of its SIP address. It then installs a fresh adapter over that
 * list. onCreateView and onResume both refresh the list, and deletions update the SDK log and the
 * list before a new adapter is set.
 */
package com.quaderex.mbilling.activity.fragment;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quaderex.mbilling.R;
import com.quaderex.mbilling.activity.MainActivity;
import com.quaderex.mbilling.adapter.RecentCallsListAdapter;
import com.quaderex.mbilling.adapter.RecentCallsListAdapter.ResentCallType;
import com.quaderex.mbilling.adapter.RecentCallsListAdapter.ResentCallsView;
import com.quaderex.mbilling.model.Contact;

import java.util.ArrayList;
import java.util.List;

import org.abtollc.api.SipUri;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.utils.CallLog;

public class RecentFragment extends BaseFragment {

    public static final String TAB_NAME = "Historico";

    private List<ResentCallsView> recent;
    private RecentCallsListAdapter recentCallsAdapter;
    private MainActivity activity;
    private ListView recentListView;
    private AbtoPhone abtoPhone;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.resent_fragment, container, false);

        activity = (MainActivity) getActivity();
        abtoPhone = activity.getPhone();

        recentListView = view.findViewById(R.id.resent_list);
        recent = new ArrayList<>();

        // An adapter must exist before refreshList, which builds its inner ResentCallsView rows
        // through it and then replaces it.
        recentCallsAdapter = new RecentCallsListAdapter(recent, getActivity());
        refreshList();

        recentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The stored destination is the canonical SIP contact, so the scheme before ":"
                // and the host after "@" are cut off and "%20" is turned back into spaces. For
                // example, "sip:100@host" dials "100".
                ResentCallsView callsView = (RecentCallsListAdapter.ResentCallsView)recentCallsAdapter.getItem(pos);
                String destination = callsView.getDestination();

                if (destination.indexOf(":") > -1) {
                    destination = destination.substring(destination.indexOf(":") + 1);
                }

                if (destination.indexOf("@") > -1) {
                    destination = destination.substring(0, destination.indexOf("@"));
                }
                destination = destination.replace("%20", " ");

                activity.startAudioCall(destination);
            }

        });

        return view;
    }


    private void refreshList() {
        recent.clear();
        // Asks the SDK for the call log with a limit argument of 50.
        List<CallLog> callsLog = abtoPhone.getCallLog(50);

        ResentCallType callType = ResentCallType.INCOMING_ACCEPTED;

        String destination;
        for (CallLog log : callsLog) {

            destination = SipUri.getCanonicalSipContact(log.getNumber());

            // A contact found by the raw number supplies the display label in place of the SIP
            // user part.
            Contact contact = activity.findContactByNumber(log.getNumber());
            if (contact != null) {
                destination = contact.getDisplayName();
            }

            if (destination.contains("sip:")) {
                destination = destination.substring(destination.indexOf(":") + 1);
            }

            if (destination.contains("@")) {
                destination = destination.substring(0, destination.indexOf("@"));
            }

            // Calls with a positive duration count as accepted or answered. Zero-duration calls
            // count as canceled when the local side hung up, and otherwise as missed (incoming) or
            // no answer (outgoing).
            if (log.isIncoming()) {
                if (log.getDuration() > 0) {
                    callType = ResentCallType.INCOMING_ACCEPTED;
                } else {
                    if (log.isLocalHangUp()) {
                        callType = ResentCallType.INCOMING_CANCELED;
                    } else {
                        callType = ResentCallType.INCOMING_MISSED;
                    }
                }
            } else {
                if (log.getDuration() > 0) {
                    callType = ResentCallType.OUTGOING_ANSWERED;
                } else {
                    if (log.isLocalHangUp()) {
                        callType = ResentCallType.OUTGOING_CANCELED;
                    } else {
                        callType = ResentCallType.OUTGOING_NO_ANSWER;
                    }
                }
            }

            // The row keeps the canonical SIP contact for redialing separately from the label,
            // plus the log id that deletion uses.
            ResentCallsView rec = recentCallsAdapter.new ResentCallsView(callType, SipUri.getCanonicalSipContact(log.getNumber()), destination, log.get_id(), log.getDate());
            recent.add(rec);
        }

        recentCallsAdapter = new RecentCallsListAdapter(recent, getActivity());
        recentListView.setAdapter(recentCallsAdapter);
    }

    @Override
    public void onResume() {
        refreshList();
        // Registration repeats on every resume; only the list view gets a menu, as checked in
        // onCreateContextMenu.
        registerForContextMenu(recentListView);
        super.onResume();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == recentListView.getId()) {
            activity.getMenuInflater().inflate(R.menu.call_log_menu, menu);
        }
    }

    /**
     * The adapter is null until onCreateView has run, hence the check.
     */
    public void notifyDataSetChanged() {
        if (recentCallsAdapter != null) {
            recentCallsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemId = item.getItemId();

        // The id is read before removal, because removing from recent shifts the later positions.
        long id = ((ResentCallsView)recentCallsAdapter.getItem(info.position)).getRecId();

        if (menuItemId == R.id.resent_remove) {
            abtoPhone.removeCallLog(id);
            recent.remove(info.position);
        } else if (menuItemId == R.id.resent_remove_all) {
            abtoPhone.removeAllCallLogs();
            recent.clear();
        } else {
            // Items other than the two delete actions are left to other handlers by returning
            // false.
            return false;
        }

        recentCallsAdapter = new RecentCallsListAdapter(recent, getActivity());
        recentListView.setAdapter(recentCallsAdapter);
        return true;
    }

    @Override
    public int getNavId() {
        return R.id.navHistory;
    }
}
