/*
 * Runs one HTTP GET or POST on a new thread and delivers the response body as a String to
 * mHandler. Each request carries a Cookie header built from the stored user_id and token, plus
 * four extra parameters: location (device country), lang, app_type and app_ver.
 */
package com.quasarel.snchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SnHttpRequest{
	public Handler mHandler;
	public Context context;
	
    /**
     * Appends the four extra pairs to the caller's list, so the list must be mutable, and reusing
     * it repeats them. A method other than get or post, in any letter case, sends nothing and
     * never notifies the handler. mHandler is read only when the request finishes.
     */
    public void snRequest(final Context context, final String method, final String url, final List<NameValuePair> list) {
		
		Thread thr = new Thread() {
			private String res = "";
			
			private String fullUrl = url;
			
			public void run() {
				SharedPreferences sharedP = PreferenceManager.getDefaultSharedPreferences(context);
				String token = sharedP.getString("token", "");
		    	String user_id = sharedP.getString("user_id", "");
		    	String cookie = "user_id="+user_id+"; token="+token;
		    	
		    	Locale locale = Locale.getDefault();
		    	String country = locale.getCountry();
				String lang = context.getString(R.string.app_lang);
				
				list.add(new BasicNameValuePair("location", country));
				list.add(new BasicNameValuePair("lang", lang));
				list.add(new BasicNameValuePair("app_type", "android"));
				list.add(new BasicNameValuePair("app_ver", CommonFunc.getVersion(context)));
    			if(method.equalsIgnoreCase("get")){
    				// True in every case after the four appends, so a query string is always
    				// added.
    				if(list.size() > 0){
    					String paramString = URLEncodedUtils.format(list, "utf-8");
    					fullUrl += "?" + paramString;
    				}
    				DefaultHttpClient client = new DefaultHttpClient();
    	    		HttpGet get = new HttpGet(fullUrl);
    	    		get.setHeader("Cookie", cookie);
    	    		HttpResponse resp;
					// On an IOException res stays an empty string and is still delivered, so an
					// empty body and a failed request look the same to the handler.
					try {
						resp = client.execute(get);
						res = EntityUtils.toString(resp.getEntity());
					} catch (IOException e) {
						e.printStackTrace();
					}
					client.getConnectionManager().shutdown();
    	    		
    	    		if(mHandler != null){
	    	    		Message msg = mHandler.obtainMessage();
						msg.obj = res;
						
						mHandler.sendMessage(msg);
    	    		}
    			}else if(method.equalsIgnoreCase("post")){
    				DefaultHttpClient client = new DefaultHttpClient();
    	    		// POST uses the bare url and carries the parameters in a UTF-8 form-encoded
    	    		// body instead of a query string.
    	    		HttpPost post = new HttpPost(url);
    	    		post.setHeader("Cookie", cookie);
    	    		try {
    	    		  post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
    	    		} catch(UnsupportedEncodingException e) {
    	    		  e.printStackTrace();
    	    		}
    	    		HttpResponse resp;
    	    		try {
    					resp = client.execute(post);
    					res = EntityUtils.toString(resp.getEntity());
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    				client.getConnectionManager().shutdown();
    	    		if(mHandler != null){
	    	    		Message msg = mHandler.obtainMessage();
						msg.obj = res;
						
						mHandler.sendMessage(msg);
    	    		}
    			}
				
				super.run();
			}
		};
		   
		thr.start();
    }
}
