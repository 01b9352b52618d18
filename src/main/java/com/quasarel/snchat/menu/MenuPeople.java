/*
 * Shows the people tab as a full-screen web page filtered by the user's saved search settings.
 * onCreate marks the tab as selected in the tab host, then setupWidgets replaces any earlier web
 * view and wraps the new one in a vertical layout. It then reads five search preferences, passes
 * them to the view as query pairs and loads the page. onDestroy detaches and destroys the view.
 */
package com.quasarel.snchat.menu;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuPeople extends CommonActivity {
    private SnView mySnView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate, so the base class's onCreate already sees false.
    	active_check = false;
    	
        super.onCreate(savedInstanceState);
        
        if(MainTabActivity.curActivity != null) MainTabActivity.curActivity.changeSelect("tab_people");
        
        setupWidgets();
    }

    private void setupWidgets() {
    	// Skipped on the first call when no view exists; otherwise the old view is detached and
    	// destroyed so only one web view stays in use. Errors during that teardown are swallowed
    	// so a new view is still built.
    	if(mySnView != null){
    		try{
				ViewGroup viewGroup = (ViewGroup) mySnView.getParent();
				if( viewGroup != null ) viewGroup.removeView(mySnView);
				mySnView.destroy();
				mySnView = null;
    		}catch(Exception e){
    		}
    	}
    	
    	mySnView = new SnView(this);
    	mySnView.loadWebView();
    	mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

    	LinearLayout main_layout = new LinearLayout(this);
    	main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        
        main_layout.addView(mySnView);

        setContentView(main_layout);
        
    	 // Preferences are read as strings, each with its own default: for example, a user who
    	 // never set filters sends "0" for gender, ages and city, and "114" for location.
    	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         String opt_gender = prefs.getString("search_gender", "0");
         String opt_age_min = prefs.getString("search_age_min", "0");
         String opt_age_max = prefs.getString("search_age_max", "0");
         String opt_location = prefs.getString("search_location", "114");
         String opt_city = prefs.getString("search_city", "0");

    	List<NameValuePair> query = new ArrayList<NameValuePair>();
    	query.add(new BasicNameValuePair("opt_gender", opt_gender));
    	query.add(new BasicNameValuePair("opt_age_min", opt_age_min));
    	query.add(new BasicNameValuePair("opt_age_max", opt_age_max));
    	query.add(new BasicNameValuePair("opt_location", opt_location));
    	query.add(new BasicNameValuePair("opt_city", opt_city));
    	// The pairs are assigned before loadUrl is called, so they are in place when the load
    	// starts.
    	mySnView.query = query;
    	mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_PEOPLE);
    } 

	@Override
	public void onBackPressed() {
		// Back presses are handed to the parent activity instead of finishing this one; getParent
		// is non-null only while this activity is embedded in a parent.
		this.getParent().onBackPressed();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	@Override
	protected void onDestroy() {
		// Same teardown as setupWidgets: the view is removed from its parent first, then
		// destroyed, and the field is nulled so a repeat call does nothing.
		if(mySnView != null){
			ViewGroup viewGroup = (ViewGroup) mySnView.getParent();
			if( viewGroup != null ) viewGroup.removeView(mySnView);
			mySnView.destroy();
			mySnView = null;
		}
		super.onDestroy();
	}
}
