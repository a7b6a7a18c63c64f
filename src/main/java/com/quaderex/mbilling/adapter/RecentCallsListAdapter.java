/*
 * Backs a ListView with recent-call rows, reusing a recycled row view when one is offered and
 * filling three text views per row. Each row's item id is the call's record id rather than its
 * position, so click and context-menu handlers can tell which call a row stands for. The row type
 * comes from a fixed enum whose label is the text displayed.
 */
package com.quaderex.mbilling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaderex.mbilling.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lists recent calls, a row each with the shown name, the call's type and its date.
 */
public class RecentCallsListAdapter extends BaseAdapter {

    /**
     * Each constant's label is exactly the text shown in a row's type column; for example,
     * INCOMING_MISSED shows "Incoming, missed".
     */
    public enum ResentCallType {
        INCOMING_ACCEPTED("Incoming"),
        INCOMING_CANCELED("Incoming, declined"),
        INCOMING_MISSED("Incoming, missed"),
        OUTGOING_ANSWERED("Outgoing"),
        OUTGOING_CANCELED("Outgoing, canceled"),
        OUTGOING_NO_ANSWER("Outgoing, no answer");

        private final String label;

        ResentCallType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * A non-static inner class, so instances are created through an adapter instance. The adapter
     * reads its private fields directly, while callers get only the destination and the record id.
     */
    public class ResentCallsView {
        private final ResentCallType type;
        private final String destination;
        private final String name;
        private final long recId;
        /**
         * Milliseconds since the epoch, as getView passes it straight to new Date.
         */
        private final long date;

        public ResentCallsView(ResentCallType type, String destination, String name, long recId, long date) {
            this.type = type;
            this.destination = destination;
            this.name = name;
            this.recId = recId;
            this.date = date;
        }

        public String getDestination() {
            return destination;
        }

        public long getRecId() {
            return recId;
        }
    }

    /**
     * Kept by reference; getCount and getView read it on every call.
     */
    private final List<ResentCallsView> calls;
    private final Context context;

    public RecentCallsListAdapter(List<ResentCallsView> calls, Context context) {
        this.calls = calls;
        this.context = context;
    }

    @Override
    public int getCount() {
        return calls.size();
    }

    @Override
    public Object getItem(int position) {
        return calls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returning recId rather than the position is what lets an item-click listener's id
        // argument point at the call-log record.
        return calls.get(position).recId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is given. All three fields are set every time, so a
        // reused row keeps no stale text.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.recent_call_item, parent, false);
        ResentCallsView call = calls.get(position);
        ((TextView) view.findViewById(R.id.recent_name)).setText(call.name);
        ((TextView) view.findViewById(R.id.recent_type)).setText(call.type.getLabel());
        ((TextView) view.findViewById(R.id.recent_date)).setText(
                DateFormat.getDateTimeInstance().format(new Date(call.date)));
        return view;
    }
}
