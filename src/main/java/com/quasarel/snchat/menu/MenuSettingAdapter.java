/*
 * getView builds every row anew from the item's type and never reuses convertView. isEnabled tells
 * the list which rows respond to taps. Text sizes are in sp, and paddings are turned from dp into
 * pixels with the screen density read once in the constructor.
 */
package com.quasarel.snchat.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Rows of the settings and purchase lists, by MenuSettingValue.type: "title" a section header,
 * "text" title1 with title2 (the picked value or a price) at its right, "switch" a
 * CheckedTextView checked when value is "1", "desc" a note, "apps" the service's apps (value is
 * a JSON list of [name, url]; a tap opens the url), "member_out" the account deletion, "space"
 * an empty end. Only text, switch and member_out rows take clicks.
 */
public class MenuSettingAdapter extends ArrayAdapter<MenuSettingValue> {
	/**
	 * The same list handed to the ArrayAdapter, read by position in isEnabled and getView.
	 */
	private List<MenuSettingValue> items;
	private float density;

	public MenuSettingAdapter(Context context, int textViewResourceId, List<MenuSettingValue> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * False tells the list that some rows are disabled, so it asks isEnabled row by row and
	 * headers, notes and spacers don't react to taps.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// The type is compared ignoring case. A null or unknown type gives a disabled row.
		String type = items.get(position).type;
		return "text".equalsIgnoreCase(type) || "switch".equalsIgnoreCase(type) || "member_out".equalsIgnoreCase(type);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Context context = getContext();
		MenuSettingValue item = items.get(position);
		int pad = dp(15);

		if ("switch".equalsIgnoreCase(item.type)) {
			// Inflating with parent and false gives the row the list's layout params without
			// attaching it. The check mark is set only when value is exactly "1", matched
			// case-sensitively unlike the type.
			CheckedTextView check = (CheckedTextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
			check.setText(item.title1);
			check.setTextColor(0xFF333333);
			check.setChecked("1".equals(item.value));
			return check;
		} else if ("text".equalsIgnoreCase(item.type)) {
			LinearLayout row = new LinearLayout(context);
			row.setPadding(pad, pad, pad, pad);
			TextView title = text(item.title1, 16, 0xFF333333);
			// Width 0 with weight 1 gives title1 all the space title2 leaves, which keeps title2
			// at the right edge.
			row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			row.addView(text(item.title2, 15, 0xFF3366CC));
			return row;
		} else if ("apps".equalsIgnoreCase(item.type)) {
			LinearLayout apps = new LinearLayout(context);
			apps.setOrientation(LinearLayout.VERTICAL);
			try {
				// Malformed JSON, or an entry that is not an array, throws and ends the loop.
				// Entries added before it stay, so [["A","u1"],5] shows only A.
				JSONArray list = new JSONArray(item.value);
				for (int i = 0; i < list.length(); i++) {
					JSONArray app = list.getJSONArray(i);
					final String url = app.getString(1);
					TextView name = text(app.getString(0), 16, 0xFF3366CC);
					name.setPadding(pad, pad, pad, pad);
					name.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
					});
					apps.addView(name);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return apps;
		}

		TextView view;
		if ("title".equalsIgnoreCase(item.type)) {
			view = text(item.title1, 13, 0xFF555555);
			view.setTypeface(Typeface.DEFAULT_BOLD);
			view.setBackgroundColor(0xFFEEF2F8);
			view.setPadding(pad, dp(20), pad, dp(6));
		} else if ("member_out".equalsIgnoreCase(item.type)) {
			view = text(item.title1, 16, 0xFFD32F2F);
			view.setPadding(pad, pad, pad, pad);
		} else if ("desc".equalsIgnoreCase(item.type)) {
			view = text(item.title1, 13, 0xFF797979);
			view.setPadding(pad, 0, pad, pad);
		} else { // space
			view = text("", 13, 0);
			view.setHeight(dp(60));
		}
		return view;
	}

	private TextView text(String value, int sp, int color) {
		TextView view = new TextView(getContext());
		view.setText(value);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		view.setTextColor(color);
		return view;
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: at density 2.75, dp(15) is 15 * 2.75 + 0.5 = 41.75, cast to
		// 41.
		return (int) (value * density + 0.5f);
	}
}
