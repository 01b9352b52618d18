/*
 * Shows the user's own profile page in a pull-to-refresh web view and handles the photo upload and
 * interest picking that the page starts. onCreate stores the instance in the static curActivity,
 * builds the views and loads the page. Pulling down reloads it, and each resume calls
 * Profile.onResume in the page when the view is not loading. A picked or captured image goes
 * through CropImage. The cropped file is then read, Base64-encoded and posted, and the
 * write_complete handler passes the server reply back to the page. onDestroy clears curActivity.
 */
package com.quasarel.snchat.menu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnHttpRequest;
import com.quasarel.snchat.SnView;
import com.quasarel.snchat.Utils;
import com.quasarel.snchat.cropimage.CropImage;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuProfile extends CommonActivity {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no profile screen exists;
	 * readers must check for null.
	 */
	public static MenuProfile curActivity;
	
    private SwipeRefreshLayout swipeLayout;
	public LinearLayout main_layout;
	private SnView mySnView;
    /**
     * Source image for doCrop: the gallery Uri for codes 11/12 or the camera temp file for 13/14,
     * set just before each doCrop call.
     */
    private Uri mImageCaptureUri;
    
    /**
     * Created once in onCreate, shown while a photo uploads and cancelled by write_complete.
     */
    private ProgressDialog dialog;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	active_check = false;
    	
        super.onCreate(savedInstanceState);
        
        if(MainTabActivity.curActivity != null) MainTabActivity.curActivity.changeSelect("tab_profile");
        
        curActivity = this;
        dialog = new ProgressDialog(this);
        
        setupWidgets();
        // Must follow setupWidgets, because loadWeb uses mySnView without a null check.
        loadWeb();
    }

    public void setupWidgets() {
    	if(mySnView != null){
    		try{
				ViewGroup viewGroup = (ViewGroup) mySnView.getParent();
				if( viewGroup != null ) viewGroup.removeView(mySnView);
				mySnView.destroy();
				mySnView = null;
    		}catch(Exception e){
    		}
    	}
    	
    	// The old swipe layout is detached as well, since a new one is built to wrap the new web
    	// view; unlike the web view, it has nothing to destroy.
    	if(swipeLayout != null){
    		try{
				ViewGroup viewGroup = (ViewGroup) swipeLayout.getParent();
				if( viewGroup != null ) viewGroup.removeView(swipeLayout);
				swipeLayout = null;
    		}catch(Exception e){
    		}
    	}
    	
    	mySnView = new SnView(this);
    	mySnView.loadWebView();
    	// The zero height is harmless here because SwipeRefreshLayout measures its child to fill
    	// its own bounds.
    	mySnView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
    	mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        
    	swipeLayout = new SwipeRefreshLayout(this);
        swipeLayout.setColorSchemeResources(R.color.loading1, R.color.loading2, R.color.loading3, R.color.loading4);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				// A pull-down reloads the whole page rather than refreshing part of it.
				loadWeb();
			}
    	});
        // Gives the web view a reference to its swipe layout; onPause also stops the spinner
        // directly.
        mySnView.swipeLayout = swipeLayout;
        swipeLayout.addView(mySnView);

    	main_layout = new LinearLayout(this);
    	main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
    	main_layout.setOrientation(LinearLayout.VERTICAL);
    	
    	main_layout.addView(swipeLayout);

        setContentView(main_layout);
    }
    
    public void loadWeb() {
    	// A fresh empty list replaces any pairs left over from an earlier load.
    	List<NameValuePair> query = new ArrayList<NameValuePair>();
    	mySnView.query = query;
        
    	mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_PROFILE_MY);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// The page's resume hook is called only on a view that exists and is not mid-load.
    	if(mySnView != null && !mySnView.is_loading){
    		mySnView.loadUrl("javascript:Profile.onResume();");
    	}
    }
    
    @Override
    protected void onPause() {
    	// Stops a spinner that would otherwise still be showing when the screen returns;
    	// swipeLayout exists here because setupWidgets ran in onCreate.
    	swipeLayout.setRefreshing(false);
    	
    	super.onPause();
    }
    
	// 11/12: picked from gallery, 13/14: taken with camera, 21/22: cropped thumb/album photo, 30: interest chosen
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        // When any picker, camera or crop step is cancelled or fails, both temp files are deleted
        // so a stale image is never uploaded later. Code 30 just returns.
        if (resultCode != RESULT_OK ) {
            if(requestCode == 11 || requestCode == 12 || requestCode == 13 || requestCode == 14 || requestCode == 21 || requestCode == 22){
            	File file = getTempFile();
            	if (file != null && file.getPath() != null && file.exists()) {
            		file.delete();
            	}
            	
            	file = new File(this.getExternalFilesDir(null), SnConfig.TEMP_CAMERA);
            	if (file != null && file.getPath() != null && file.exists()) { 
            		file.delete();
            	}
            }
            
            return;
        } else {
    		if (requestCode == 11 || requestCode == 12) {
    			// The gallery returns the chosen image's Uri in the result Intent, and the crop
    			// screen reads it from there.
    			mImageCaptureUri = data.getData();
    			doCrop(requestCode);
    		} else if (requestCode == 13 || requestCode == 14) {
    			// The camera writes to TEMP_CAMERA in the app's external files directory, and the
    			// crop starts only if that file was actually written.
    			mImageCaptureUri = Uri.fromFile(new File(this.getExternalFilesDir(null), SnConfig.TEMP_CAMERA));
    			
    			File file = new File(this.getExternalFilesDir(null), SnConfig.TEMP_CAMERA);
            	if (file != null && file.getPath() != null && file.exists()) { 
            		doCrop(requestCode);
            	}
    		} else if (requestCode == 21 || requestCode == 22) {
	    		// The cropped image is read from the crop temp file, not from data; data only has
	    		// to be non-null.
	    		if(data != null){
	    			File tempfile = getTempFile();
	    		 	
	    			byte[] buf = null;
	    			try {
	    				// If reading fails, buf stays null and nothing is uploaded, but the temp
	    				// files below are still deleted.
	    				buf = Utils.readFile(tempfile);
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    			 
	    			if(buf != null && buf.length > 0){
	    		        dialog.setTitle("");
	    		        dialog.setMessage(getString(R.string.uploading));
						dialog.show();
	    		        
            			// Flag 0 is Base64.DEFAULT, whose output includes line breaks.
            			String base = Base64.encodeToString(buf, 0);
            			
            			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    	SnHttpRequest sn = new SnHttpRequest();
                    	sn.mHandler = write_complete;
            			
            			// Code 21 posts to the thumbnail host with photo_type "thumb" and code 22
            			// to the image host with "album"; both send the reply to write_complete.
            			if(requestCode == 21){
                    		pairs.add(new BasicNameValuePair("sn_photo", base));
                    		pairs.add(new BasicNameValuePair("photo_type", "thumb"));
                    		
                    		sn.snRequest(this, "post", SnConfig.THUMB_URL + SnConfig.URL_IMG_UPLOAD, pairs);
                    	} else if(requestCode == 22){
                    		pairs.add(new BasicNameValuePair("sn_photo", base));
                    		pairs.add(new BasicNameValuePair("photo_type", "album"));
                    		
                    		sn.snRequest(this, "post", SnConfig.IMG_URL + SnConfig.URL_IMG_UPLOAD, pairs);
                    	}
	    			}
	    			
	    			// Deleting here does not affect the upload, because the bytes are already held
	    			// in the Base64 string.
	    			if (tempfile != null && tempfile.getPath() != null && tempfile.exists()) {
	                	tempfile.delete();
	                }
	    			
	    			File file = new File(this.getExternalFilesDir(null), SnConfig.TEMP_CAMERA);
	            	if (file != null && file.getPath() != null && file.exists()) { 
	                	file.delete();
	                }
	    		}
    		} else if (requestCode == 30) {
    			
    			String like_code = "";
    			String like_word = "";
    			// Both extras must be present; otherwise empty strings are sent. URL-encoding
    			// turns quotes and spaces into % escapes before the word is placed inside a
    			// double-quoted JavaScript argument.
    			if(data.getStringExtra("like_code") != null && data.getStringExtra("like_word") != null) {
    				like_code = data.getStringExtra("like_code");
    				like_word = URLEncoder.encode(data.getStringExtra("like_word"));
    			}
    			
    	        mySnView.loadUrl("javascript:Profile.info_callback(\"interest\", \"interest\", \"" + like_code + "\", \"" + like_word + "\");");
    		}
    	}
    	
    	// Reached for every successful result; the failure branch returns before it.
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Handles the upload reply held in msg.obj. The dialog is closed first, and a reply without
     * "code" stops there. Otherwise the reply text is passed in single quotes to
     * Profile.uploaded_photo. Any exception, for example from a null msg.obj, is swallowed.
     */
    private Handler write_complete = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			try{
				dialog.cancel();
				
				if(msg.obj.toString().indexOf("code") < 0) return;
				
				String return_str = msg.obj.toString();
		        mySnView.loadUrl("javascript:Profile.uploaded_photo('" + return_str + "');");
			} catch(Exception e){
			}
		}
	};
    
    /**
     * Opens CropImage for a square 640×640 JPEG. The request code is mapped to the result code: 11
     * or 13 become 21 (thumbnail) and 12 or 14 become 22 (album). For example, a camera photo
     * started with 13 returns as 21 and is uploaded as a thumbnail.
     */
    private void doCrop(int requestCode) {
        final Intent intent = new Intent(this, CropImage.class);
        intent.setData(mImageCaptureUri);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("outputX", 640);
        intent.putExtra("outputY", 640);
        // This is the same TEMP_CROP file that the 21/22 branch reads back and uploads.
        intent.putExtra("output", getTempUri().getPath());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    	 
        int state = 0;
        if(requestCode == 11 || requestCode == 13){
        	state = 21;
        } else if(requestCode == 12 || requestCode == 14){
        	state = 22;
        }
        startActivityForResult(intent, state);
    }
    
    private Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }
    
    /**
     * When external storage is mounted, returns TEMP_CROP in the app's external files directory,
     * creating it empty if it is missing; a failed create is ignored and the file is still
     * returned. Otherwise it returns null, which the callers in onActivityResult check.
     */
    private File getTempFile() {
        if (isSDCARDMounted()) {
            File f = new File(this.getExternalFilesDir(null), SnConfig.TEMP_CROP);
            try {
                f.createNewFile();
            } catch (IOException e) {
            }
            return f; 
        } else { 
            return null;
        }
    }
     
    /**
     * Only MEDIA_MOUNTED counts, so read-only storage also returns false.
     */
    private boolean isSDCARDMounted() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) { 
            return true;
        }
        return false;
    }
	
    @Override
    public void onBackPressed() {
		this.getParent().onBackPressed();
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	@Override
	protected void onDestroy() {
		if(mySnView != null){
			ViewGroup viewGroup = (ViewGroup) mySnView.getParent();
			if( viewGroup != null ) viewGroup.removeView(mySnView);
			mySnView.destroy();
			mySnView = null;
		}
		
		// Cleared so the static field never points at a destroyed activity.
		curActivity = null;
		
		super.onDestroy();
	}
}
