/*
 * Binds OptionTypePlus rows to a ListView with two row layouts. Rows whose type is "interest", in
 * any case, use the interest cell, and all other rows use the standard option cell. Both layouts
 * show the title and the value name.
 */
package com.quasarel.snchat.signin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quasarel.snchat.R;

import java.util.ArrayList;

public class OptionTypePlusAdapter extends ArrayAdapter<OptionTypePlus> {
    LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ArrayList<OptionTypePlus> optType;

    public OptionTypePlusAdapter(Context context,
                             int textViewResourceId,
                             ArrayList<OptionTypePlus> optType) {
        super(context, textViewResourceId, optType);
        this.optType = optType;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for interest rows and 0 otherwise, so the list hands getView only a recycled
        // view of the same type. The type field must be non-null.
        OptionTypePlus plus = optType.get(position);

        if(plus.type.equalsIgnoreCase("interest")) return 1;
        else return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OptionTypePlus plus = optType.get(position);

        // Choosing the layout only when convertView is null works because recycling is keyed on
        // getItemViewType.
        View v = convertView;
        if(v == null) {
            if(plus.type.equalsIgnoreCase("interest")) {
                v = mInflater.inflate(R.layout.cell_signin_option_interest, null);
            }
            else {
                v = mInflater.inflate(R.layout.signin_option_listview, null);
            }
        }

        TextView t1 = (TextView) v.findViewById(R.id.option_title);
        TextView t2 = (TextView) v.findViewById(R.id.option_val_name);

        t1.setText(optType.get(position).title);
        t2.setText(optType.get(position).valueName);

        return v;
    }

    @Override
    public int getViewTypeCount() {
        // Covers both values that getItemViewType returns, 0 and 1.
        return 2; // original, interest
    }
}
