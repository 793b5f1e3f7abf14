/*
 * Feeds an autocomplete list of TwoLine entries. The adapter keeps its own copy of the given list
 * plus a separate list of the entries on show. getCount, getItem and getView read only the list on
 * show. The filter replaces that list with the entries whose line1 or line2 contains the typed
 * text, ignoring case, and a chosen entry is written into the field as its line2.
 */
package com.ixtator.eisentasks.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows line1 and line2 of each item in android.R.id.text1 and text2 of the given layout. Its
 * filter matches the typed text against name and email, and a picked item becomes its email.
 */
public class TwoLineArrayAdapter extends ArrayAdapter<TwoLine> {

    private final int layout;
    private final LayoutInflater inflater;
    /**
     * A snapshot taken in the constructor; later changes to the caller's list or to ArrayAdapter's
     * own storage never reach the filter.
     */
    private final List<TwoLine> allItems;
    /**
     * Starts out as allItems itself and afterwards holds whatever the last filter run published.
     */
    private List<TwoLine> shownItems;
    private Filter filter;

    public TwoLineArrayAdapter(Context context, int layout, List<TwoLine> list) {
        super(context, layout, list);
        this.layout = layout;
        this.inflater = LayoutInflater.from(context);
        this.allItems = new ArrayList<TwoLine>(list);
        this.shownItems = allItems;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public TwoLine getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given. The layout must contain text1 and text2,
        // because the lookups below cast their results and call setText on them directly.
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        TwoLine item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getLine1());
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.getLine2());
        return view;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every keystroke goes through the same Filter instance.
        if (filter == null) {
            filter = new TwoLineFilter();
        }
        return filter;
    }

    private class TwoLineFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<TwoLine> matches;
            // Null or empty text shows everything by sharing allItems, without copying it.
            if (constraint == null || constraint.length() == 0) {
                matches = allItems;
            } else {
                // Both sides are lowercased with Locale.US; for example, typing "Ann" becomes
                // "ann" and matches an entry with line1 "Joanna" or line2 "Hanna".
                String typed = constraint.toString().toLowerCase(Locale.US);
                matches = new ArrayList<TwoLine>();
                for (TwoLine item : allItems) {
                    if (contains(item.getLine1(), typed) || contains(item.getLine2(), typed)) {
                        matches.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The published list replaces the one on show even when it is empty; zero matches
            // invalidate the list view instead of just refreshing it.
            shownItems = (List<TwoLine>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        /**
         * The completion put into the field is the email, which inviteMember reads.
         */
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((TwoLine) resultValue).getLine2();
        }

        private boolean contains(String line, String typed) {
            // A null line never matches.
            return line != null && line.toLowerCase(Locale.US).contains(typed);
        }
    }
}
