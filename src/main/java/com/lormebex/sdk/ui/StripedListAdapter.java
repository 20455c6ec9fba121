/*
 * ArrayAdapter that colors rows alternately: odd positions use the color resource named
 * "odd_item_bg" and even positions use "even_item_bg", both looked up by name through
 * ResourceUtil.
 */
package com.lormebex.sdk.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lormebex.sdk.util.ResourceUtil;

import java.util.List;

public class StripedListAdapter extends ArrayAdapter {

    public StripedListAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View view = super.getView(position, convertView, parent);

        // Both branches set the background, so a recycled row view from the other parity is
        // repainted; position 0 is even and position 1 is odd.
        if (position % 2 == 1) {
            view.setBackgroundColor(getContext().getResources().getColor(ResourceUtil.getColorId(getContext(), "odd_item_bg")));
        } else {
            view.setBackgroundColor(getContext().getResources().getColor(ResourceUtil.getColorId(getContext(), "even_item_bg")));
        }

        return view;
    }
}
