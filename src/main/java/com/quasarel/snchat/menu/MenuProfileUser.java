/*
 * Shows another user's profile page in a pull-to-refresh web view and can play a rewarded video
 * ad. onCreate finishes at once when no tab host exists. Otherwise it builds the views and loads
 * the page with the target user id from the Intent, an optional referer and the stored
 * paid_view_photos value. After setupVideo, loadRewardedVideoAd shows a progress dialog and
 * requests an ad, which is shown as soon as it loads. A reward reloads the page, calls the
 * recharge URL and sets is_rewarded, so the next onResume shows a confirmation dialog.
 */
package com.quasarel.snchat.menu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.MainApplication;
import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnHttpRequest;
import com.quasarel.snchat.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuProfileUser extends CommonActivity implements RewardedVideoAdListener {
    private SwipeRefreshLayout swipeLayout;
    
    private LinearLayout main_layout;
    
    private ProgressDialog dialog;
    private SnView mySnView;
    
    RewardedVideoAd mRewardedVideoAd;
    /**
     * True from loadAd until the ad is shown, fails to load or pays out; while true, further load
     * requests are ignored.
     */
    private boolean mIsRewardedVideoLoading;
    /**
     * Guards the check-then-set of mIsRewardedVideoLoading in loadRewardedVideoAd against two
     * callers starting two loads.
     */
    private final Object mLock = new Object();
    
    /**
     * Set by onRewarded and consumed by onResume, so the confirmation appears once after returning
     * from the ad.
     */
    public boolean is_rewarded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Without the tab host, the activity closes before any view or dialog is built; onDestroy
    	// copes because it checks its fields for null.
    	if(MainTabActivity.curActivity == null) {
    		this.finish();
    		return;
    	} 
    	
        setupWidgets();
        loadUser();
        
        // Created after loadUser, so loadRewardedVideoAd depends on onCreate having finished.
        dialog = new ProgressDialog(this);
        
        ad_main_layout = main_layout;
    }

    private void setupWidgets() {
    	LinearLayout.LayoutParams mySnViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
    	
    	mySnView = new SnView(this);
    	mySnView.do_loading = false;
    	mySnView.loadWebView();
    	mySnView.setLayoutParams(mySnViewLayout);
    	mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        
    	// A weight of 1 lets the swipe layout take all remaining height in the vertical layout.
    	LinearLayout.LayoutParams swipeLayoutLg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    	swipeLayout = new SwipeRefreshLayout(this);
    	swipeLayout.setLayoutParams(swipeLayoutLg);
        swipeLayout.setColorSchemeResources(R.color.loading1, R.color.loading2, R.color.loading3, R.color.loading4);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				loadUser();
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
    
    @SuppressLint("NewApi")
    private void softLayoutType(){
        try{
        	mySnView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	} catch(Throwable t){
    	}
    }
    	
    public void loadUser() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "0" is sent when the value has never been stored.
        String paid_view_photos = prefs.getString("paid_view_photos", "0");
        
    	Intent intent = getIntent();
    	
    	String target_id = intent.getStringExtra("user_id");
    	
    	// Defaults to an empty string when the Intent has no referer extra.
    	String referer = "";
    	if(intent.hasExtra("referer")){
    		referer = intent.getStringExtra("referer");
    	}
    	if(mySnView != null) {
    		List<NameValuePair> query = new ArrayList<NameValuePair>();
    		query.add(new BasicNameValuePair("target_id", target_id));
    		query.add(new BasicNameValuePair("referer", referer));
    		query.add(new BasicNameValuePair("paid_view_photos", paid_view_photos));
    		mySnView.query = query;
    		
    		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_PROFILE_USER);
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// The flag is cleared before the dialog is built, so it shows only once; a failure to
    	// show, such as a window that is gone, is swallowed.
    	if(is_rewarded){
    		is_rewarded = false;
    		AlertDialog.Builder dlg = new AlertDialog.Builder( this )
    	 		.setMessage (R.string.video_rewared)
    	 		.setPositiveButton (android.R.string .ok
    	 				, new DialogInterface.OnClickListener() {
    	 					@Override
    	 					public void onClick(DialogInterface dialog , int which ) {
    	 					}
    	 				})
    	 				.setCancelable (true);
    		//Dialog 실행
    		try{
    			AlertDialog dialog = dlg.create();
    			dialog.show();
	    	} catch(Exception e){
	    	}
    	}
    }
    
    @Override
    protected void onPause() {
    	// Stops a refresh spinner that is still running when the screen leaves the foreground.
    	swipeLayout.setRefreshing(false);
    	super.onPause();
    }
    
	@Override
	public void onBackPressed() {
		// Finishes this activity normally rather than forwarding back presses to a parent.
		super.onBackPressed();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    public void setupVideo() {
        // Must run before loadRewardedVideoAd, which does nothing while mRewardedVideoAd is null.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
    }
    
    public void loadRewardedVideoAd() {
        synchronized (mLock) {
            if (!mIsRewardedVideoLoading && mRewardedVideoAd != null) {
            	dialog.setMessage(getString(R.string.loading));
    		    dialog.setCancelable(true);
    		    try{
    		    	dialog.show();
    		    }catch( Exception e ) {
    		    }
    		    
    		    mIsRewardedVideoLoading = true;
                Bundle extras = new Bundle();
                extras.putBoolean("_noRefresh", true);
                AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                mRewardedVideoAd.loadAd(SnConfig.AD_UNIT_ID_VIDEO, adRequest);	
            }
        }
    }
    
    public void showVideo() {
        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
    		MainApplication myApplication = (MainApplication) getApplicationContext();
    		myApplication.onBackground();
    		
    		mRewardedVideoAd.show();
    		
    		// Cleared once the ad is shown, so a later call can load another ad.
    		mIsRewardedVideoLoading = false;
        }
    }
    
	@Override
	public void onRewarded(RewardItem rewardItem) {
		// The page is reloaded so it reflects the reward. The recharge request has no handler set,
		// so its reply is not read here.
		mIsRewardedVideoLoading = false;

		is_rewarded = true;
		
		loadUser();
		
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
    	SnHttpRequest http = new SnHttpRequest();
    	http.snRequest(this, "get", SnConfig.API_URL + SnConfig.URL_RECHARGE_STAR, list);
	}

	@Override
	public void onRewardedVideoAdClosed() {
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		// On failure the flag is cleared and the dialog closed; no retry is made.
		mIsRewardedVideoLoading = false;
		
		try{
		    dialog.cancel();
    	} catch(Exception e){
    	}
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		 // The dialog is closed and the ad is shown as soon as it finishes loading.
		 try{
			    dialog.cancel();
    	} catch(Exception e){
    	}
		 
	     showVideo();
	}

	@Override
	public void onRewardedVideoAdOpened() {
	}

	@Override
	public void onRewardedVideoStarted() {
	}
	
	@Override
	public void onRewardedVideoCompleted() {
	}

	@Override
	protected void onDestroy() {
		if(mySnView != null){
			ViewGroup viewGroup = (ViewGroup) mySnView.getParent();
			if( viewGroup != null ) viewGroup.removeView(mySnView);
			mySnView.destroy();
			mySnView = null;
		}
		
		// Null when setupVideo was never called.
		if(mRewardedVideoAd != null) {
			mRewardedVideoAd.destroy(this);
		}
		
		super.onDestroy();
	}
}
