/*
 * Shows SelectLikeValue rows: a "desc" row as plain text and each "btn" row as two toggle buttons.
 * A tap flips the button's selected state and the matching flag in the row object, which is the
 * same object SelectLike reads when the user confirms. It then shows a toast with the total of
 * selected slots out of 30.
 */
package com.quasarel.snchat.signin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;

import java.util.ArrayList;

public class SelectLikeAdapter extends ArrayAdapter<SelectLikeValue> {
    private ArrayList<SelectLikeValue> items;
    /**
     * One toast is reused for every tap, so a new count replaces the shown text instead of queuing
     * another toast.
     */
    private Toast toast;

    public SelectLikeAdapter(Context context, int textViewResourceId,
                             ArrayList<SelectLikeValue> objects) {
        super(context, textViewResourceId, objects);

        items = objects;
        toast = Toast.makeText(context, "",
                Toast.LENGTH_SHORT);
    }

    @Override
    public int getItemViewType(int position) {
        SelectLikeValue data = items.get(position);

        // desc maps to 0, btn to 1 and any other type to 0, which keeps every value below
        // getViewTypeCount.
        if(data.type.equalsIgnoreCase("desc")) return 0;
        else if(data.type.equalsIgnoreCase("btn")) return 1;

        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // A ListView skips all clicks on disabled views.
        SelectLikeValue data = items.get(position);
        if(data.type.equalsIgnoreCase("desc")) return false;

        return super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        final SelectLikeValue cur_item = items.get(position);

        // A non-null convertView already has this row's layout, because the list recycles views
        // only within the same view type.
        if(v==null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(cur_item.type.equalsIgnoreCase("desc")) {
                v = vi.inflate(R.layout.signin_cell_desc, null);
                v.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
            }
            else if(cur_item.type.equalsIgnoreCase("btn")) {
                v = vi.inflate(R.layout.like_cell_btn, null);
                v.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
            }
        }
            // Binding runs for new and recycled views alike, so every shown field is set here.
            if(cur_item.type.equalsIgnoreCase("desc")) {
                TextView desc = (TextView) v.findViewById(R.id.textView1);
                desc.setText(cur_item.desc);
            }
            else if(cur_item.type.equalsIgnoreCase("btn")) {
                final Button button1 = (Button) v.findViewById(R.id.button1);
                final Button button2 = (Button) v.findViewById(R.id.button2);

                // Listeners are set on each bind and replace those left by the row this view
                // showed before, so the closure's cur_item is the current row.
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int cnt;
                        // The button's own state decides the toggle. The flag copied into cur_item
                        // keeps the choice when the view is recycled.
                        if(button1.isSelected()) {
                            button1.setSelected(false);
                            cur_item.selected1 = false;
                        }
                        else {
                            button1.setSelected(true);
                            cur_item.selected1 = true;
                        }

                        cnt = get_items_cnt();

                        // Shows, for example, "5 / 30". Going past 30 is not blocked here;
                        // SelectLike rejects it when the user confirms.
                        toast.setText(String.format("%d / %d", cnt, 30));
                        toast.show();
                    }
                });
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int cnt;
                        if(button2.isSelected()) {
                            button2.setSelected(false);
                            cur_item.selected2 = false;
                        }
                        else {
                            button2.setSelected(true);
                            cur_item.selected2 = true;
                        }

                        cnt = get_items_cnt();

                        toast.setText(String.format("%d / %d", cnt, 30));
                        toast.show();
                    }
                });

                // A slot with an empty code or name is hidden with INVISIBLE, which keeps its
                // space so the other button stays in place. Its selected state is also cleared.
                if(cur_item.value1.equalsIgnoreCase("") || cur_item.valueName1.equalsIgnoreCase("")) {
                    button1.setSelected(false);
                    button1.setVisibility(View.INVISIBLE);
                }
                else {
                    button1.setVisibility(View.VISIBLE);
                    button1.setText(cur_item.valueName1);
                    // The selected state is restored from the data because a recycled button may
                    // still carry another row's state.
                    if(cur_item.selected1) button1.setSelected(true);
                    else button1.setSelected(false);
                }
                if(cur_item.value2.equalsIgnoreCase("") || cur_item.valueName2.equalsIgnoreCase("")) {
                    button2.setSelected(false);
                    button2.setVisibility(View.INVISIBLE);
                }
                else {
                    button2.setVisibility(View.VISIBLE);
                    button2.setText(cur_item.valueName2);
                    if(cur_item.selected2) button2.setSelected(true);
                    else button2.setSelected(false);
                }
            }

        return v;
    }

    /**
     * Counts selected slots over all rows; the desc row adds nothing because both its flags are
     * false.
     */
    private int get_items_cnt() {
        int n = items.size();
        int cnt = 0;
        for(int i=0;i<n;i++) {
            if(items.get(i).selected1) cnt++;
            if(items.get(i).selected2) cnt++;
        }
        return cnt;
    }

    @Override
    public int getViewTypeCount() {
        // Covers types 0 and 1, the values getItemViewType returns.
        return 2; // 2 : button view type
    }
}
