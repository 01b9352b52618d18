/*
 * Lets the user edit search filters (gender, minimum and maximum age, country, region) and keeps
 * them in the default shared preferences. onCreate loads each stored code and label, builds one
 * list row per filter after a leading description row, and shows them through
 * OptionTypePlusAdapter. Tapping a filter row opens an InfoSelect dialog chosen by the row's fid.
 * The dialog reports the choice through a Handler, which checks the age range, updates the row,
 * refreshes the list and saves the pair back. The optType list is the state shared by the click
 * handler and the lookups by fid.
 */
package com.quasarel.snchat.menu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.InfoSelect;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SelectMember;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.signin.OptionTypePlus;
import com.quasarel.snchat.signin.OptionTypePlusAdapter;

import java.util.ArrayList;

public class MenuSearchOption extends CommonActivity {
	
	/**
	 * Rows in display order; the ListView position indexes straight into this list, so the adapter
	 * and the click handler depend on the same ordering.
	 */
	ArrayList<OptionTypePlus> optType;
	ProgressDialog dialog;
	
	OptionTypePlusAdapter listViewAd;
	
	private ListView mainList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setupWidgets();
    	
    	// Each filter is stored as two strings, the code under its key and the label under key +
    	// "_name"; the handler below writes the same pairs.
    	SharedPreferences Pref = PreferenceManager.getDefaultSharedPreferences(this);

    	// Code defaults of "0" mean "all" and keep the later Integer.parseInt of the age codes
    	// from failing on a first run.
    	String Gender = Pref.getString("search_gender", "0");
    	String Gender_name = Pref.getString("search_gender_name", "");
    	
    	String Age_min = Pref.getString("search_age_min", "0");
    	String Age_min_name = Pref.getString("search_age_min_name", "");
    	
    	String Age_max = Pref.getString("search_age_max", "0");
    	String Age_max_name = Pref.getString("search_age_max_name", "");
    	
    	String Location = Pref.getString("search_location", "114");
    	String Location_name = Pref.getString("search_location_name", "Korea");
    	
    	String City = Pref.getString("search_city", "0");
    	String City_name = Pref.getString("search_city_name", "");
   	
	        // The second argument (fid) must equal the preference key, because the handler saves
	        // under selectedSM.id and finds rows by that fid.
	        optType = new ArrayList<OptionTypePlus>();
	        // No branch in onItemClick matches this fid, so tapping it leaves dialogType at -1 and
	        // opens nothing.
	        optType.add(new OptionTypePlus("desc", "top_desc", getString(R.string.matching_below_search), "", ""));
	        optType.add(new OptionTypePlus("select", "search_gender", getString(R.string.case_title_gender), Gender, Gender_name));
	        optType.add(new OptionTypePlus("select", "search_age_min", getString(R.string.case_title_age_min), Age_min, Age_min_name));
	        optType.add(new OptionTypePlus("select", "search_age_max", getString(R.string.case_title_age_max), Age_max, Age_max_name));
	        optType.add(new OptionTypePlus("select", "search_location", getString(R.string.case_title_country), Location, Location_name));
	        optType.add(new OptionTypePlus("select", "search_city", getString(R.string.case_title_region), City, City_name));
   	
	    //Adapter
    	listViewAd = new OptionTypePlusAdapter(this, 
			    							   android.R.layout.simple_list_item_1, 
			    							   optType);
    	
    	dialog = new ProgressDialog(this);
    	
    	//ListView
    	printListView();
    }
	
    public void setupWidgets() 
    {

		//전체 Layout
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		

		//옵션 리스트
		mainList = new ListView(this);
		// A weight of 1 lets the list take the remaining vertical space.
		LinearLayout.LayoutParams levelListBoxlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
																				 LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		mainList.setLayoutParams(levelListBoxlp);
		mainLayout.addView(mainList);
		
		setContentView(mainLayout);
    }

	private void printListView() 
    {
    	// mainList is null until setupWidgets has run, so this must come after it.
    	mainList.setAdapter(listViewAd);
    	mainList.setOnItemClickListener(new OptionListClick());
    }
    
	/**
	 * Case-insensitive linear search by fid. With no match it returns a new empty row that is not
	 * in optType, so callers never get null, but changes to that row are neither shown nor saved.
	 */
	private OptionTypePlus getOptionPlusType(String fid)
	{
		OptionTypePlus rtn;
		rtn = new OptionTypePlus("", "", "", "", "");
		
		for(OptionTypePlus op:optType)
		{
			if(op.fid.equalsIgnoreCase(fid))
			{
				rtn = op;
				break;
			}
		}
		
		return rtn;
	}
    
	class OptionListClick implements AdapterView.OnItemClickListener 
    {
    	int dialogType;
    	CharSequence[] items;
	    AlertDialog.Builder builder;
	    
    	OptionListClick()
    	{
    		items = new CharSequence[]{};
	    	builder = new AlertDialog.Builder(MenuSearchOption.this);
    	}
    	
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		
    		OptionTypePlus selectedOpt = optType.get(position);
    		// -1 marks rows without a dialog; both age rows share code 6.
    		dialogType = -1;
    		
    		InfoSelect infoSelect = new InfoSelect(MenuSearchOption.this);
    		
    		if(selectedOpt.fid.equalsIgnoreCase("search_gender")) 
    		{ dialogType = 0; } 
    		else if(selectedOpt.fid.equalsIgnoreCase("search_age_min")) 
    		{ dialogType = 6; } 
    		else if(selectedOpt.fid.equalsIgnoreCase("search_age_max")) 
    		{ dialogType = 6; } 
    		else if(selectedOpt.fid.equalsIgnoreCase("search_location")) 
    		{ dialogType = 2; } 
    		else if(selectedOpt.fid.equalsIgnoreCase("search_city")) 
    		{ 
    			dialogType = 3;
    			// The region list depends on the chosen country, so its code is read from the
    			// location row rather than from preferences.
    			infoSelect.country_code = getOptionPlusType("search_location").value;
    		} 
    		else if(selectedOpt.fid.equalsIgnoreCase("msg_open")) 
    		{ dialogType = 4; }
    		
    		//Dialog
    		if(dialogType != -1)
    		{
    			infoSelect.type = "MenuSearchOption";
    			infoSelect.zero_name = getString(R.string.case_total);
    			
    			infoSelect.id = selectedOpt.fid;
    			infoSelect.value = selectedOpt.value;
    			
    			// A new Handler per tap; msg.obj is cast to a SelectMember carrying id, value and
    			// valueName.
    			infoSelect.mHandler = new Handler()
    			{
    				public void handleMessage(Message msg)
    				{
    		            super.handleMessage(msg);
    		            
    		            SelectMember selectedSM = (SelectMember)msg.obj;
						
						// A new country makes the old region meaningless, so the region row goes
						// back to the "all" entry.
						if(selectedSM.id.equalsIgnoreCase("search_location"))
						{
							//국가를 변경했을경우, 시/도는 초기화 시킨다.
							OptionTypePlus selectedOpt = getOptionPlusType("search_city");
							selectedOpt.value = "0";
							selectedOpt.valueName = getString(R.string.case_total);
						}
						
						//나이 설정시 최소/최대값 유효성 검사
						String fixAge_min = getOptionPlusType("search_age_min").value;
						String fixAge_max = getOptionPlusType("search_age_max").value;
						
						if(selectedSM.id.equalsIgnoreCase("search_age_min"))
						{
							fixAge_min = selectedSM.value;
						}
						else if(selectedSM.id.equalsIgnoreCase("search_age_max"))
						{
							fixAge_max = selectedSM.value;
						}

						int min = Integer.parseInt(fixAge_min);
						int max = Integer.parseInt(fixAge_max);
						//최대 나이가 0(전체)이면 90세로 본다.
						if(max == 0) max = 90;
						
						if(min > max) {
							final String errorMsg = getString(R.string.setting_error_age_range);
							AlertDialog.Builder re = new AlertDialog.Builder(MenuSearchOption.this);
							re.setTitle("");
							re.setMessage(errorMsg);
							re.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								    try {
								    	dialog.cancel();
								    	dialog.dismiss();
								    } catch(Exception e) {
								    	
								    }
								}
							});
							re.setCancelable(true);
							re.create().show();
							
							// Leaves the row, the list and the preferences unchanged, so the
							// previous value stays.
							return;
						}
						
						
						// The row is changed in place, so notifyDataSetChanged redraws it from the
						// same optType entry.
						OptionTypePlus selectedOpt = getOptionPlusType(selectedSM.id);
						selectedOpt.value = selectedSM.value;
						selectedOpt.valueName = selectedSM.valueName;
						
						listViewAd.notifyDataSetChanged();
						
						//Preference
						SharedPreferences.Editor PrefEdit = PreferenceManager.getDefaultSharedPreferences(MenuSearchOption.this).edit();
						PrefEdit.putString(selectedSM.id, selectedSM.value);
						PrefEdit.putString(selectedSM.id + "_name" , selectedSM.valueName);
						
						// Matches the in-memory region reset so the next onCreate reads a region
						// consistent with the new country.
						if(selectedSM.id.equalsIgnoreCase("search_location"))
						{
							PrefEdit.putString("search_city", "0");
							PrefEdit.putString("search_city_name" , getString(R.string.case_total));
						}
						
						// commit writes synchronously, so the values are stored before the handler
						// returns.
						PrefEdit.commit();
    				}
    			};
    			
    			infoSelect.dialogOpen(dialogType);
    		}
    	}
    }
    
	
	/**
	 * Only delegates to the superclass.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
