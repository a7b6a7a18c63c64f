/*
 * Shows contacts in a RecyclerView and narrows them by typed text. The adapter keeps a reference
 * to the caller's list and, separately, a filtered list. shown() picks the filtered list when one
 * is set, so getItemCount and onBindViewHolder always index the same list. The Filter builds its
 * matches in performFiltering, which Android runs off the UI thread. publishResults then swaps the
 * result in on the UI thread and asks for a full rebind. An empty query yields no values, which
 * resets the filter and shows every contact again. Row clicks go to the listener, when one is set.
 */
package com.quaderex.mbilling.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.quaderex.mbilling.R;
import com.quaderex.mbilling.activity.MainActivity;
import com.quaderex.mbilling.model.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the contacts it is given, a row each with the name and first number. The list is read as
 * it is when shown, so filling it later and notifying shows the new contacts. Filtering keeps the
 * contacts whose name or one of whose numbers contains the typed text.
 */
public class CotactsRVAdapter extends RecyclerView.Adapter<CotactsRVAdapter.ViewHolder> implements Filterable {

    public interface OnItemClickListener {
        void onItemClick(Contact item, int position);
    }

    /**
     * The caller's list itself, not a copy: the caller can add to it and call notifyDataSetChanged
     * to show new contacts, and the filter reads it too.
     */
    private final List<Contact> contacts;
    /**
     * Used here only as the Context that inflates rows.
     */
    private final MainActivity activity;
    // null while no filter is set: then every contact shows
    private List<Contact> filtered;
    /**
     * May stay null, in which case row clicks do nothing.
     */
    private OnItemClickListener onItemClickListener;

    public CotactsRVAdapter(List<Contact> contacts, MainActivity activity) {
        this.contacts = contacts;
        this.activity = activity;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * getItemCount and onBindViewHolder both go through here, so switching the filter changes the
     * count and the bound rows together.
     */
    private List<Contact> shown() {
        return filtered == null ? contacts : filtered;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.contact_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Contact contact = shown().get(position);
        // The position is captured at bind time and is the index in the shown list. With a filter
        // that leaves one contact, clicking it reports 0, whatever its index in the full list.
        final int itemPosition = position;
        holder.name.setText(contact.getDisplayName());
        holder.number.setText(firstNumber(contact));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(contact, itemPosition);
                }
            }
        });
    }

    /**
     * Returns the first key of the first non-empty inner map of getPhones(), so the number shown
     * depends on the maps' iteration order. A contact with no phone numbers shows its SIP number
     * instead, which may be null.
     */
    private static String firstNumber(Contact contact) {
        for (Map<String, Integer> numbers : contact.getPhones().values()) {
            for (String number : numbers.keySet()) {
                return number;
            }
        }
        return contact.getSipNumber();
    }

    @Override
    public int getItemCount() {
        return shown().size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Leaves results.values null, and publishResults then sets filtered to null, which
                // restores the full list.
                if (constraint == null || constraint.length() == 0) {
                    return results;
                }
                // Only the query is lowercased here. matches() lowercases names and SIP numbers,
                // but compares phone numbers as stored.
                String text = constraint.toString().toLowerCase();
                List<Contact> matches = new ArrayList<Contact>();
                // Works from a snapshot of the list taken at this point, since performFiltering
                // runs off the UI thread.
                for (Contact contact : new ArrayList<Contact>(contacts)) {
                    if (matches(contact, text)) {
                        matches.add(contact);
                    }
                }
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Receives null for an empty query, which clears the filter rather than showing an
                // empty list.
                filtered = (List<Contact>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Checks the display name, then the SIP number, then each phone number, and stops at the first
     * hit. For example, text "0101" matches a contact with phone "555-0101" even if its name does
     * not contain it.
     */
    private static boolean matches(Contact contact, String text) {
        if (contact.getDisplayName() != null && contact.getDisplayName().toLowerCase().contains(text)) {
            return true;
        }
        if (contact.getSipNumber() != null && contact.getSipNumber().toLowerCase().contains(text)) {
            return true;
        }
        for (Map<String, Integer> numbers : contact.getPhones().values()) {
            for (String number : numbers.keySet()) {
                if (number.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks up the two text views once per inflated row, so binding only has to set their text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView number;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.contact_name);
            number = view.findViewById(R.id.contact_number);
        }
    }
}
