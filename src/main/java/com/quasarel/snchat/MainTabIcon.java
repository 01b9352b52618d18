/*
 * Holds the views of one tab-bar entry inflated from R.layout.tabicon. MainTabIcon itself is a
 * plain View with no children, so the caller reaches the layout through the view field and places
 * it. The count badge starts hidden and appears for any count other than "0" or empty.
 * changeSelect swaps the icon and switches label and line colours between selected and unselected.
 */
package com.quasarel.snchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MainTabIcon extends View {

	public View view;
	public ImageView icon;
	public TextView menu_text;
	public TextView txtCount;
    public View bottom_line;

	
	public MainTabIcon(Context context){
        super(context);

		view = LayoutInflater.from(context).inflate(R.layout.tabicon, null);
		icon = (ImageView) view.findViewById(R.id.menuicon);
		menu_text = (TextView) view.findViewById(R.id.menutext);
		txtCount = (TextView) view.findViewById(R.id.txtCount);
        bottom_line = view.findViewById(R.id.bottom_line);

        setCountHidden();

	}
	public void setIcon(int drawable){
        icon.setImageResource(drawable);
	}

	public void setTitle(int title){
        menu_text.setText(title);
	}

	public void setCount(String count){

        if(count.equalsIgnoreCase("0") || count.equalsIgnoreCase("")){
            setCountHidden();
        } else {
            txtCount.setVisibility(View.VISIBLE);
            txtCount.setText(count);
        }
    }

    public void changeSelect(boolean isSelected, int icon_src){

        icon.setImageResource(icon_src);

        if(isSelected){
            menu_text.setTextColor(0xFF3366FF);

            bottom_line.setBackgroundColor(0xFFAACCF0);
        } else {
            menu_text.setTextColor(0xFF797979);

            bottom_line.setBackgroundColor(0xFFDDDDDD);
        }

    }

    public void setCountHidden(){
        // INVISIBLE keeps the badge's space in the layout, so showing it does not shift other
        // views.
        txtCount.setVisibility(View.INVISIBLE);
    }

}
