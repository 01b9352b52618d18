/*
 * Shows the sign-up agreement page in an SnView and decides the next sign-up step. onCreate
 * prepares a progress dialog, builds the view hierarchy in code, loads the page for the app
 * language and, on API 23 and later, requests runtime permissions. clickNext checks the same
 * permissions again. If any is denied, it points the user to the app's settings screen; otherwise
 * Korean builds go straight to SigninPhoneAuth, and other builds ask the server for the remote
 * country before choosing SigninFirstPlus or SigninPhoneAuth. Every onResume first runs check_age,
 * which closes the screen when the "is_under_14" flag is "1", and reloads the page after a failed
 * load.
 */
package com.quasarel.snchat.signin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.snchat.CommonFunc;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnHttpRequest;
import com.quasarel.snchat.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninFirstAgree extends Activity {
	/**
	 * Static handle to the live instance; it is set in onCreate, used by clickNext to finish the
	 * screen and cleared in onDestroy.
	 */
	public static SigninFirstAgree curActivity = null;
	private SnView mySnView = null;
	private SwipeRefreshLayout swipeLayout = null;
	/**
	 * Shared progress dialog, shown while the remote-country request in clickNext runs and
	 * dismissed by set_device_complete.
	 */
	ProgressDialog dialog = null;
	/**
	 * Request code passed to requestPermissions; the result callback only forwards to the
	 * superclass, so clickNext rechecks the permissions itself.
	 */
	private final static int REQUEST_READ_PHONE_STATE = 1;
	
	/**
	 * Holds the latest alert builder; clickNext and check_age replace it, and check_age's OK
	 * handler sets it back to null.
	 */
	private AlertDialog.Builder builder = null;
	public LinearLayout main_layout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        dialog = new ProgressDialog(this);
        dialog.setTitle("");
        dialog.setMessage(getString(R.string.loading));
        curActivity = this;
        
        setupWidgets();
        loadWeb("0");
        
		if(Build.VERSION.SDK_INT >= 23)
		{
			check_permission();
		}
    }
    
    @SuppressLint("NewApi")
	public void check_permission()
    {
		// API 33 and later check media-image access instead of the external storage read and write
		// pair. The request is made only if one of the checked permissions is denied, and it then
		// also asks for notifications or accounts, which are never checked.
		if(Build.VERSION.SDK_INT >= 33) {
	        int readCheck = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
			int cameraCheck = checkSelfPermission(Manifest.permission.CAMERA);
			int phoneCheck = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			if(readCheck == PackageManager.PERMISSION_DENIED ||
					cameraCheck == PackageManager.PERMISSION_DENIED ||
					phoneCheck == PackageManager.PERMISSION_DENIED) {
				
				this.requestPermissions(
			            new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.GET_ACCOUNTS},
			            REQUEST_READ_PHONE_STATE);
			}
		} else {
	        int readCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			int writeCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int cameraCheck = checkSelfPermission(Manifest.permission.CAMERA);
			int phoneCheck = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			if(readCheck == PackageManager.PERMISSION_DENIED ||
					writeCheck == PackageManager.PERMISSION_DENIED ||
					cameraCheck == PackageManager.PERMISSION_DENIED ||
					phoneCheck == PackageManager.PERMISSION_DENIED) {
				
				this.requestPermissions(
			            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS},
			            REQUEST_READ_PHONE_STATE);
			}
		}
    }

    @SuppressLint("NewApi")
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
	
	public void setupWidgets() {
		// Any earlier SnView and swipe layout are detached and destroyed first, so calling this
		// again replaces the content instead of stacking a second web view; failures during
		// teardown are ignored.
		if(mySnView!=null)
		{
			try
			{
				ViewGroup vg = (ViewGroup)mySnView.getParent();
				if(vg!=null)
					vg.removeView(mySnView);
				mySnView.destroy();
				mySnView = null;
			}
			catch(Exception e){}
		}
		if(swipeLayout!=null)
		{
			try
			{
				ViewGroup vg = (ViewGroup)swipeLayout.getParent();
				if(vg!=null)
					vg.removeView(swipeLayout);
				swipeLayout = null;
			}
			catch(Exception e){}
		}
		
		mySnView = new SnView(this);
		mySnView.do_loading = false;
		mySnView.loadWebView();
		mySnView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		// Weight 1 within the vertical main_layout lets the swipe layout take all the remaining
		// height.
		LinearLayout.LayoutParams swipeParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		swipeLayout = new SwipeRefreshLayout(this);
		swipeLayout.setLayoutParams(swipeParam);
		swipeLayout.setRefreshing(false); // loading disable
		swipeLayout.setEnabled(false); // loading disable
		swipeLayout.setColorSchemeResources(
        		R.color.loading1,
                R.color.loading2,
                R.color.loading3,
                R.color.loading4);
		// The listener reloads from max_id "0", but because the layout is disabled a pull gesture
		// does not trigger it.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				loadWeb("0");
			}
		});
		mySnView.swipeLayout = swipeLayout;
		swipeLayout.addView(mySnView);

		main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		main_layout.addView(swipeLayout);
		setContentView(main_layout);
	}
	
	/**
	 * Every caller in this class passes "0". The max_id pair becomes the view's query, and the
	 * page file is picked by app_lang, with English for anything other than "ko" or "ja".
	 */
	public void loadWeb(String max_id) {
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		query.add(new BasicNameValuePair("max_id", max_id));
		mySnView.query = query;
		String app_lang = getString(R.string.app_lang);
		if("ko".equalsIgnoreCase(app_lang)) {
			mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_FIRST_AGREE_KO);
		} else if("ja".equalsIgnoreCase(app_lang)) {
			mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_FIRST_AGREE_JA);
		} else {
			mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_FIRST_AGREE_EN);
		}
	}

	@SuppressLint("NewApi")
	public void clickNext() {
		// Below API 23 no runtime check is made, so needPermission stays false and the user moves
		// on directly.
		boolean needPermission = false;
		if(Build.VERSION.SDK_INT >= 23)
		{
			if(Build.VERSION.SDK_INT >= 33) {
		        int readCheck = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
				int cameraCheck = checkSelfPermission(Manifest.permission.CAMERA);
				int phoneCheck = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
				
				if(readCheck == PackageManager.PERMISSION_DENIED ||
						cameraCheck == PackageManager.PERMISSION_DENIED ||
						phoneCheck == PackageManager.PERMISSION_DENIED) {
					needPermission = true;
				}
			}
			else
			{
		        int readCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
				int writeCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				int cameraCheck = checkSelfPermission(Manifest.permission.CAMERA);
				int phoneCheck = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			
				if(readCheck == PackageManager.PERMISSION_DENIED ||
						writeCheck == PackageManager.PERMISSION_DENIED ||
						cameraCheck == PackageManager.PERMISSION_DENIED ||
						phoneCheck == PackageManager.PERMISSION_DENIED) {
					needPermission = true;
				}
			}
			if(needPermission)
			{
				// Send the user to the app's settings page to grant the missing permissions
				builder = new AlertDialog.Builder(this)
				.setMessage(R.string.permission_require)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
			          public void onClick(DialogInterface dialog, int whichButton) {
			        	  // OK opens the system details page for this package. The dialog cannot
			        	  // be cancelled and this screen stays open, so clickNext has to run again
			        	  // after the user grants the permissions.
			        	  Intent intent = new Intent();
			        	  intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			              intent.addCategory(Intent.CATEGORY_DEFAULT);
			              intent.setData(Uri.parse("package:" + getPackageName()));
			              startActivity(intent);
			          }
			        })
				.setCancelable(false);
				
				try{
					builder.create().show();
				}catch(Exception e){}
			}
		}
		
		if(!needPermission) {
			String app_lang = getString(R.string.app_lang);
			if("ko".equalsIgnoreCase(app_lang)) {
				Intent intent = new Intent(SigninFirstAgree.this, SigninPhoneAuth.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				// curActivity is the instance stored in onCreate, so this closes the agreement
				// screen after starting phone authentication.
				curActivity.finish();
			} else {
				dialog.setTitle("");
				dialog.setMessage(getString(R.string.loading));
			    dialog.show();
			    
		    	SnHttpRequest snRequest = new SnHttpRequest();
		    	snRequest.mHandler = set_device_complete;
				List<NameValuePair> query = new ArrayList<NameValuePair>();
				
				String url = SnConfig.API_URL + SnConfig.URL_REMOTE_COUNTRY;
				snRequest.snRequest(this, "get", url, query);
			}
		}
	}
	
	private Handler set_device_complete = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			try {
				dialog.cancel();
				dialog.dismiss();
			} catch (Exception e) {}
	    	// A parse failure or a missing "remote_country" leaves the value empty. Example: "JP"
	    	// leads to SigninFirstPlus, while "kr", "KR" or an empty value leads to
	    	// SigninPhoneAuth; in both cases this screen finishes.
	    	JSONObject jObject = new JSONObject();
	    	String remote_country = "";
			try {
				jObject = new JSONObject(msg.obj.toString());
				Log.e("", msg.obj.toString());
				remote_country = CommonFunc.getJsonObjectValue(jObject, "remote_country", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(!"KR".equalsIgnoreCase(remote_country) && !"".equalsIgnoreCase(remote_country)) {
				Intent intent = new Intent(SigninFirstAgree.this, SigninFirstPlus.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			} else {
				Intent intent = new Intent(SigninFirstAgree.this, SigninPhoneAuth.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			finish();
		}
	};
	
	public void check_age() {
		SharedPreferences defRef = PreferenceManager.getDefaultSharedPreferences(this);
		// SigninConfirm's under-14 button writes "is_under_14" as "1"; when the key is absent, the
		// default "0" lets the user continue.
		String under_14 = defRef.getString("is_under_14", "0");
		if("1".equalsIgnoreCase(under_14)) {
			// The dialog cannot be cancelled, so OK is the only way out, and it finishes this
			// screen.
			builder = new AlertDialog.Builder(this)
			.setMessage(R.string.deny_under_14)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
		          public void onClick(DialogInterface dialog, int whichButton) {
		        	  builder = null;
		        	  finish();
		          }
		        })
			.setCancelable(false);
			
			try{
				builder.create().show();
			}catch(Exception e){}
		}
	}
	
	protected void onResume() {
		// The age check runs on every resume, so a flag set on another screen takes effect as soon
		// as the user returns here.
		check_age();
		
		if (mySnView!=null)
		{
			// A failed load is retried from max_id "0", and the failure flag is cleared so the
			// next resume does not retry again.
			if(mySnView.is_fail)
			{
				loadWeb("0");
				mySnView.is_fail = false;
			}
			else
			{
				if(mySnView.is_loading)
				{
				}
			}
		}
		
		super.onResume();
		
	}
	
	@Override
	protected void onDestroy()
    {
		// The web view is detached and destroyed before the activity goes away, and the static
		// curActivity is cleared so it no longer refers to a destroyed screen.
		if (mySnView != null)
		{
			ViewGroup vg = (ViewGroup)mySnView.getParent();
			if(vg!=null)
				vg.removeView(mySnView);
			mySnView.destroy();
			mySnView = null;
		}
		
		curActivity = null;
		
    	super.onDestroy();
    }
}
