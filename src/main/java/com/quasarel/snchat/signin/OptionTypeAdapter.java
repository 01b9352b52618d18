/*
 * Binds a list of OptionType rows to a ListView, showing each row's title and value name in the
 * signin_option_listview layout. The adapter keeps its own reference to the list passed to the
 * superclass, so getView reads rows straight from it.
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

class OptionTypeAdapter extends ArrayAdapter<OptionType> {
    LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ArrayList<OptionType> optType;

    public OptionTypeAdapter(Context context,
                             int textViewResourceId,
                             ArrayList<OptionType> optType) {
        super(context, textViewResourceId, optType);
        this.optType = optType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row uses the same layout, so a recycled view is reused as it is and only its texts
        // are replaced.
        View v = convertView;
        if(v == null) {
            v = mInflater.inflate(R.layout.signin_option_listview, null);
        }

        TextView t1 = (TextView) v.findViewById(R.id.option_title);
        TextView t2 = (TextView) v.findViewById(R.id.option_val_name);

        t1.setText(optType.get(position).title);
        t2.setText(optType.get(position).valueName);

        return v;
    }
}
